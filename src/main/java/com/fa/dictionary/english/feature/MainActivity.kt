/*
 * Runs a single-screen translation dictionary. Typed text goes through a background TranslateTask
 * to Translator, using the language direction stored in LangPair, and comes back as a JSON array
 * string. The callback in loadTranslation then runs on the main thread: it shows the headline
 * translation and flattens the groups in slot 1 into WordEntry rows for a WordAdapter list. A
 * TextToSpeech engine, created in onCreate and shut down in onDestroy, speaks the headline or a
 * long-pressed row once updateTtsLanguage has matched its locale to the target code. The shared
 * field word holds the last headline for the speak, copy and share buttons. A banner ad is
 * requested once, after the first response.
 */
package com.fa.dictionary.english.feature

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import core.LangPair
import core.Translator
import core.WordAdapter
import com.fa.dictionary.english.ht.R
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException

/**
 * The activity is also its own TextToSpeech init listener, because onCreate passes this to the
 * engine, which later calls onInit.
 */
class MainActivity : AppCompatActivity(), TextToSpeech.OnInitListener {

    /**
     * Runs one translation per execute call. doInBackground reads the direction from LangPair, so
     * LangPair must be set before execute. onPostExecute then hands the result string to the
     * callback on the main thread.
     */
    class TranslateTask(private val onTranslated: (String) -> Unit) : AsyncTask<String, Void, String>() {

        override fun onPreExecute() {
            super.onPreExecute()
        }

        override fun doInBackground(vararg params: String): String {
            // Only the first parameter is translated; any further strings passed to execute are
            // ignored.
            val s = Translator.translate(LangPair.getFrom(), LangPair.getTo(), params[0])
            Log.d("TRANSLATE", s)
            return s
        }

        override fun onPostExecute(result: String?) {
            // The result cannot be null here, because doInBackground is declared to return a
            // non-null String.
            onTranslated(result!!)
        }
    }

    /**
     * Assigned only in loadAdIfNeeded, which the translation callback calls before it touches the
     * listener.
     */
    lateinit var mAdView: AdView
    lateinit var wordText: TextView
    /**
     * Rebuilt for every response that has a dictionary section. copyItemAt and speakItemAt index
     * it by list position, so the list rows and this array must stay in the same order.
     */
    lateinit var dataArray: ArrayList<WordEntry>
    lateinit var lAdapter: WordAdapter
    lateinit var listView: ListView
    private var tts: TextToSpeech? = null
    private var ttsButton: FloatingActionButton? = null
    private var copyButton: FloatingActionButton? = null
    private var shareButton: FloatingActionButton? = null
    private var clearButton: ImageButton? = null
    /**
     * Last headline translation, read by speakWord, the copy button and shareWord; it stays null
     * until a headline has been parsed.
     */
    private var word: String? = null
    /**
     * Makes sure an ad request is made at most once for the life of the activity.
     */
    private var adLoaded = false
    /**
     * Written by updateTtsLanguage and checked by speakItemAt before speaking a list row.
     */
    private var ttsEnabled = true

    /**
     * Without a focused view there is no window token to pass, so nothing is hidden.
     */
    private fun hideSoftKeyboard() {
        val view = this.currentFocus
        if (view != null) {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }

    /**
     * Treats any active network as available; it does not test whether that network can reach the
     * translation service.
     */
    private fun isNetworkAvailable(): Boolean {
        val cn = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return cn.activeNetworkInfo != null
    }

    private fun showNoInternetMessage() {
        Snackbar.make(coordinatorLayout, getString(R.string.no_internet_connection), Snackbar.LENGTH_LONG).show()
    }


    /**
     * QUEUE_FLUSH cuts off whatever is still being spoken, so repeated taps restart the word.
     */
    private fun speakWord() {
        tts!!.speak(word, TextToSpeech.QUEUE_FLUSH, null, "")
    }

    @SuppressLint("RestrictedApi")
    fun updateTtsLanguage() {
        val defaultLanguage = Locale.getDefault().toString()
        Log.d("LANG", "Default language: $defaultLanguage")
        ttsEnabled = true
        when {
            LangPair.getTo().startsWith("en") -> {
                tts!!.setLanguage(Locale.ENGLISH)
                Log.d("LANG", "Set locale en")
            }
            LangPair.getTo().startsWith("de") -> {
                tts!!.setLanguage(Locale.GERMAN)
                Log.d("LANG", "Set locale de")
            }
            // Returns early after showing the button itself, which leaves the same visible state
            // as falling through to the end.
            LangPair.getTo().startsWith("zh") -> {
                tts!!.setLanguage(Locale.CHINESE)
                Log.d("LANG", "Set locale zh")
                ttsButton!!.visibility = View.VISIBLE
                Log.d("LANG", "Set TTS button visible")
                return
            }
            LangPair.getTo().startsWith("fr") -> {
                tts!!.setLanguage(Locale.FRENCH)
                Log.d("LANG", "Set locale fr")
            }
            LangPair.getTo().startsWith("it") -> tts!!.setLanguage(Locale.ITALIAN)
            LangPair.getTo().startsWith("ja") -> tts!!.setLanguage(Locale.JAPANESE)
            LangPair.getTo().startsWith("ko") -> tts!!.setLanguage(Locale.KOREAN)
            else -> {
                // Compares against the full locale string, so a code such as pt matches both pt
                // and pt_BR.
                if (Locale.getDefault().toString().startsWith(LangPair.getTo())
                    || Locale.getDefault().toString().startsWith(LangPair.getFrom())
                ) {
                    tts!!.setLanguage(Locale.getDefault())
                    Log.d("LANG", "Default language: " + Locale.getDefault())
                } else {
                    ttsEnabled = false
                    tts!!.setLanguage(Locale.getDefault())
                    ttsButton!!.visibility = View.INVISIBLE
                    Log.d("LANG", "Set TTS button invisible")
                    return
                }

            }
        }
        // Reached by every branch except the zh branch and the disabled fallback, both of which
        // set visibility themselves.
        ttsButton!!.visibility = View.VISIBLE
    }

    /**
     * Clears the input, the headline and the list, but leaves word and the copy and share buttons
     * as they were, so those buttons still act on the last result.
     */
    fun clearSearch() {
        editText.text.clear()
        wordText.text = ""
        listView.adapter = null
    }

    fun copyToClipboard(text: String) {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("label", text)
        clipboard.primaryClip = clip
        Snackbar.make(coordinatorLayout, getString(R.string.copied), Snackbar.LENGTH_SHORT).show()
    }

    @SuppressLint("NewApi")
    fun copyItemAt(position: Int) {
        val word = dataArray[position].word
        copyToClipboard(word)
    }

    /**
     * Recomputes the language first, because a later translation in the other direction may have
     * changed LangPair since the row was shown.
     */
    fun speakItemAt(position: Int) {
        updateTtsLanguage()
        if (ttsEnabled) {
            tts!!.speak(dataArray[position].word, TextToSpeech.QUEUE_FLUSH, null, "")
        }
    }

    @SuppressLint("RestrictedApi")
    fun inputText1(v: View) {
        editText = findViewById(R.id.editText)
        val text = editText.text.toString()
        hideSoftKeyboard()
        if (isNetworkAvailable()) {
            loadTranslation(text, true)
        } else {
            showNoInternetMessage()
        }
    }

    @SuppressLint("RestrictedApi")
    fun inputText2(v: View) {
        val text = editText.text.toString()
        hideSoftKeyboard()
        if (isNetworkAvailable()) {
            loadTranslation(text, false)
        } else {
            showNoInternetMessage()
        }
    }

    @SuppressLint("ResourceType")
    fun loadTranslation(text: String, isFrontToBack: Boolean) {
        wordText = findViewById(R.id.textWord)
        listView = findViewById(R.id.listView)

        LangPair.setFrom(
            if (isFrontToBack)
                getString(R.string.base_language_code)
            else
                getString(R.string.language_code)
        )
        LangPair.setTo(
            if (isFrontToBack)
                getString(R.string.language_code)
            else
                getString(R.string.base_language_code)
        )
        updateTtsLanguage()
        // The response is handled on the main thread once the background translation returns, so
        // the screen stays responsive while the service answers.
        val task = TranslateTask { trans ->
            val jsonArray = JSONArray(trans)
            // A response beginning with this prefix has no headline, so only the headline step is
            // skipped and the dictionary section is still processed.
            val noData = "[null"

            if (trans.startsWith(noData)) {
                println("Word field is null")
            } else {
                try {
                    println("!!!!!$trans")
                    // The headline translation sits at [0][0][0].
                    word = jsonArray.getJSONArray(0).getJSONArray(0).getString(0)
                    wordText.text = word
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }
            // A JSON null in slot 1 reads back through getString as the four-character text null.
            // In that case list building is skipped and the previous adapter stays on screen.
            if (jsonArray.getString(1).length == 4) { // no dictionary section
            } else {
                // A fresh list for each response, so rows from earlier lookups are not mixed in.
                dataArray = ArrayList()
                try {
                    // Only checks that slot 1 can be read as an array. If it cannot, the catch
                    // shows the connection snackbar, and the blocks below still run, each in its
                    // own try.
                    val meaning = jsonArray.getJSONArray(1)
                    if (meaning != null) {
                        for (i in 0 until meaning.length()) {
                            println("Json Array not null, Internet connection available")
                        }
                    }
                } catch (e: Exception) {
                    Snackbar.make(coordinatorLayout, getString(R.string.no_internet_connection), Snackbar.LENGTH_LONG).show()
                }

                try {
                    // First group: each entry i gives a term at index 0 and a list at index 1. The
                    // list is flattened by stripping brackets and quotes, so ["a","b"] becomes a,
                    // b. Any exception ends this block silently and keeps the rows already added.
                    val array = jsonArray.getJSONArray(1).getJSONArray(0).getJSONArray(2)
                    if (array != null && array.length() > 0) {
                        for (i in 0 until array.length()) {
                            dataArray.add(
                                WordEntry(
                                    jsonArray.getJSONArray(1).getJSONArray(0).getJSONArray(2)
                                        .getJSONArray(i).getString(0),
                                    jsonArray.getJSONArray(1).getJSONArray(0).getJSONArray(2)
                                        .getJSONArray(i).getJSONArray(1)
                                        .toString()
                                        .replace("[", "")
                                        .replace("]", "")
                                        .replace(",", ", ")
                                        .replace("\"", "")
                                )
                            )
                        }
                    }
                } catch (e: Exception) {
                }

                try {
                    // Second group. A blank separator row is added as soon as this group's entry
                    // list is found, even if the list turns out to be empty.
                    val array = jsonArray.getJSONArray(1).getJSONArray(1).getJSONArray(2)
                    if (array != null) {
                        dataArray.add(WordEntry(" ", " "))
                    }
                    if (array != null && array.length() > 0) {
                        for (i in 0 until array.length()) {
                            dataArray.add(
                                WordEntry(
                                    jsonArray.getJSONArray(1).getJSONArray(1).getJSONArray(2)
                                        .getJSONArray(i).getString(0),
                                    jsonArray.getJSONArray(1).getJSONArray(1).getJSONArray(2)
                                        .getJSONArray(i).getJSONArray(1)
                                        .toString()
                                        .replace("[", "")
                                        .replace("]", "")
                                        .replace(",", ", ")
                                        .replace("\"", "")
                                )
                            )
                        }
                    }
                } catch (e: Exception) {
                }

                try {
                    // Third group, following the same separator-then-rows pattern.
                    val array = jsonArray.getJSONArray(1).getJSONArray(2).getJSONArray(2)
                    if (array != null) {
                        dataArray.add(WordEntry(" ", " "))
                    }
                    if (array != null && array.length() > 0) {
                        for (i in 0 until array.length()) {
                            dataArray.add(
                                WordEntry(
                                    jsonArray.getJSONArray(1).getJSONArray(2).getJSONArray(2)
                                        .getJSONArray(i).getString(0),
                                    jsonArray.getJSONArray(1).getJSONArray(2).getJSONArray(2)
                                        .getJSONArray(i).getJSONArray(1)
                                        .toString()
                                        .replace("[", "")
                                        .replace("]", "")
                                        .replace(",", ", ")
                                        .replace("\"", "")
                                )
                            )
                        }
                    }
                } catch (e: Exception) {
                }

                try {
                    // Fourth group. Groups beyond index 3 are reached only by the fallback below.
                    val array = jsonArray.getJSONArray(1).getJSONArray(3).getJSONArray(2)
                    if (array != null) {
                        dataArray.add(WordEntry(" ", " "))
                    }
                    if (array != null && array.length() > 0) {
                        for (i in 0 until array.length()) {
                            dataArray.add(
                                WordEntry(
                                    jsonArray.getJSONArray(1).getJSONArray(3).getJSONArray(2)
                                        .getJSONArray(i).getString(0),
                                    jsonArray.getJSONArray(1).getJSONArray(3).getJSONArray(2)
                                        .getJSONArray(i).getJSONArray(1)
                                        .toString()
                                        .replace("[", "")
                                        .replace("]", "")
                                        .replace(",", ", ")
                                        .replace("\"", "")
                                )
                            )
                        }
                    }
                } catch (e: Exception) {
                }

                // If the first group has no entries, this falls back to taking only the first entry of
                // every group. It is tried only when slot 1 has more than one group. A first group
                // without its entry list counts as having no entries.
                if ((jsonArray.getJSONArray(1).getJSONArray(0).optJSONArray(2)?.length() ?: 0) < 1) {
                    try {
                        val multidimentionalArray = jsonArray.getJSONArray(1)
                        if (multidimentionalArray != null && multidimentionalArray.length() > 1) {
                            // Each group contributes only its first entry. One catch surrounds the
                            // whole loop, so an exception in any group ends the loop for all
                            // remaining groups.
                            for (e in 0 until multidimentionalArray.length()) {
                                dataArray.add(
                                    WordEntry(
                                        jsonArray.getJSONArray(1).getJSONArray(e).getJSONArray(2)
                                            .getJSONArray(0).getString(0),
                                        jsonArray.getJSONArray(1).getJSONArray(e).getJSONArray(2)
                                            .getJSONArray(0).getJSONArray(1)
                                            .toString()
                                            .replace("[", "")
                                            .replace("]", "")
                                            .replace(",", ", ")
                                            .replace("\"", "")
                                    )
                                )
                            }
                        }
                    } catch (e: Exception) {
                    }

                }
                // Uses the row layout over dataArray, so list positions map one to one onto
                // dataArray indices.
                lAdapter = WordAdapter(this@MainActivity, R.layout.linear_layout_line, dataArray)
                listView.adapter = lAdapter
            }

            // Shown after every response, including responses where no headline was parsed.
            copyButton!!.visibility = View.VISIBLE
            shareButton!!.visibility = View.VISIBLE

            // The request is sent only once, but the listener is assigned on every response; it
            // makes the banner visible whenever an ad finishes loading.
            loadAdIfNeeded()
            mAdView.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    mAdView.visibility = View.VISIBLE
                }
            }
        }
        // The input text becomes params[0] in doInBackground.
        task.execute(text)
    }

    /**
     * Anchor for the activity's snackbars.
     */
    lateinit var coordinatorLayout: CoordinatorLayout
    lateinit var editText: EditText
    @SuppressLint("RestrictedApi", "ResourceType", "NewApi")
    @TargetApi(11)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scrolling)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        actionBar?.setDisplayShowTitleEnabled(false)

        coordinatorLayout = findViewById(R.id.coordinatorLayout)
        editText = findViewById(R.id.editText)
        wordText = findViewById(R.id.textWord)
        listView = findViewById(R.id.listView)
        ttsButton = findViewById(R.id.ttsButton)
        copyButton = findViewById(R.id.copyButton)
        shareButton = findViewById(R.id.shareButton)
        clearButton = findViewById(R.id.clearButton)

        // Engine setup is asynchronous; onInit runs later with the result.
        tts = TextToSpeech(this, this)
        ttsButton!!.setOnClickListener { speakWord() }
        copyButton!!.setOnClickListener { copyToClipboard(word.toString()) }

        shareButton!!.setOnClickListener { shareWord() }

        clearButton!!.setOnClickListener { clearSearch() }

        ttsButton!!.visibility = View.INVISIBLE
        copyButton!!.visibility = View.INVISIBLE
        shareButton!!.visibility = View.INVISIBLE


        listView.setOnItemClickListener { _, _, position, _ -> copyItemAt(position) }

        listView.setOnItemLongClickListener { _, _, position, _ ->
            speakItemAt(position)
            true
        }

        // Starts the ads SDK with an empty completion callback.
        MobileAds.initialize(this) {}

        // In instant-app mode, an indefinite snackbar offers a market link to the installable
        // version of the app.
        if (packageManager.isInstantApp) {
            val installAd = Snackbar.make(
                findViewById<View>(R.id.app_bar),
                "Install full dictionary version",
                Snackbar.LENGTH_INDEFINITE
            )
            installAd.setAction("INSTALL") {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data =
                    Uri.parse("market://details?id=" + applicationContext.packageName)
                startActivity(intent)
            }
            installAd.show()
        }

    }

    /**
     * Stops speech and releases the engine before the activity is torn down.
     */
    override fun onDestroy() {
        if (tts != null) {
            tts!!.stop()
            tts!!.shutdown()
        }
        super.onDestroy()
    }

    /**
     * On success, sets the default direction from language_code to base_language_code and tries
     * the device locale. The speak button is enabled only if that locale is supported, though it
     * stays invisible until updateTtsLanguage shows it.
     */
    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            LangPair.setFrom(getString(R.string.language_code))
            LangPair.setTo(getString(R.string.base_language_code))
            Log.d("LANG", LangPair.getTo())
            val result = tts!!.setLanguage(Locale.getDefault())
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.e("TTS", "The Language specified is not supported!")
            } else {
                ttsButton!!.isEnabled = true
            }

        } else {
            Log.e("TTS", "Initilization Failed!")
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        // The settings item is consumed without any action.
        if (id == R.id.action_settings) {
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Shares the last headline through a chooser, and also uses the headline as the chooser's
     * title.
     */
    fun shareWord() {
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_TEXT, word)
        startActivity(Intent.createChooser(intent, word))
    }

    /**
     * Idempotent: after the first call, adLoaded stops any repeat load.
     */
    fun loadAdIfNeeded() {
        if (!adLoaded) {
            mAdView = findViewById(R.id.adView)
            val request = AdRequest.Builder().build()
            mAdView.loadAd(request)
            adLoaded = true
        }
    }
}
