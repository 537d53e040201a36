package com.fa.dictionary.english.feature

import android.os.AsyncTask
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.fa.dictionary.english.ht.R
import java.util.Locale
import java.util.concurrent.FutureTask
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import translation.TranslationService

/** MainActivity started from the manifest's launcher entry, driven as a user would drive it. */
class Screen {
    companion object {
        init {
            // Runs once, when Screen is first used, so every screen in the run shares one server.
            TranslationService.start()
        }
    }

    val activity: MainActivity

    init {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // Starts whatever class the launcher entry names, as long as it is a MainActivity.
        val activityClass = Class.forName(launch.component!!.className).asSubclass(MainActivity::class.java)
        // setup() drives the activity through create, start and resume.
        activity = Robolectric.buildActivity(activityClass, launch).setup().get()
    }

    /** Plays the speech engine's part: a voice for the device's locale, then a successful start. */
    fun speechReady() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault())
        shadowOf(tts()).onInitListener.onInit(TextToSpeech.SUCCESS)
    }

    fun tts(): TextToSpeech = ShadowTextToSpeech.getLastTextToSpeechInstance()

    fun <T : View> view(id: Int): T = activity.findViewById(id)

    /** Types the word, taps the English → Creole button (or the other one) and waits for the answer. */
    fun lookUp(word: String, forward: Boolean = true) {
        tap(word, forward)
        answered()
    }

    fun tap(word: String, forward: Boolean = true) {
        view<EditText>(R.id.editText).setText(word)
        val label = activity.getString(if (forward) R.string.english_to_creole else R.string.creole_to_english)
        val buttons = ArrayList<View>()
        // The button is found by its label; single() fails if none or several match.
        activity.window.decorView.findViewsWithText(buttons, label, View.FIND_VIEWS_WITH_TEXT)
        buttons.single().performClick()
    }

    /** Waits for the look-up running in the background, then lets the screen show its answer. */
    fun answered() {
        val probe = FutureTask<Unit> {}
        // The look-up runs on this serial executor, so once this empty task finishes, everything
        // queued before it has finished too.
        AsyncTask.SERIAL_EXECUTOR.execute(probe)
        probe.get()
        // Runs the result the task posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun headline() = view<TextView>(R.id.textWord).text.toString()

    /** Each list row as it is drawn: its term and its meaning. */
    fun rows(): List<Pair<String, String>> {
        val list = view<ListView>(R.id.listView)
        // No adapter, as after clearing, means no rows.
        val adapter = list.adapter ?: return emptyList()
        return (0 until adapter.count).map {
            // Each row is drawn afresh, so its text is what getView sets.
            val row = adapter.getView(it, null, list)
            row.findViewById<TextView>(R.id.word).text.toString() to row.findViewById<TextView>(R.id.meaning).text.toString()
        }
    }

    fun visible(id: Int) = view<View>(id).visibility == View.VISIBLE

    /** The text of the snackbar on show, once the main looper has run. */
    fun snackbar(): String? {
        // Snackbars are shown through posted messages, so the looper runs first.
        shadowOf(Looper.getMainLooper()).idle()
        return activity.findViewById<TextView?>(com.google.android.material.R.id.snackbar_text)?.text?.toString()
    }
}
