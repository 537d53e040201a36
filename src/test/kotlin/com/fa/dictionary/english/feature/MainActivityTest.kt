/*
 * Checks MainActivity end to end through Screen, which launches it from the launcher intent and
 * answers look-ups from the local translation server started when Screen is first loaded. Each
 * test builds a fresh Screen. Look-ups run as a tap and then answered(), and speech needs
 * speechReady() first. The translator.url system property is process-wide, so a test that changes
 * it must restore it.
 */
package com.fa.dictionary.english.feature

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.ConnectivityManager
import android.net.Uri
import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.EditText
import android.widget.ListView
import androidx.appcompat.app.ActionBar
import com.fa.dictionary.english.ht.R
import java.io.File
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Rows expected after looking up love: each entry's term paired with its back-translations
     * joined by ", ", and a blank pair where the next part-of-speech group starts.
     */
    private val love = listOf("renmen" to "love, like", " " to " ", "lanmou" to "love")

    /**
     * Reads the first item of the primary clip; the !! fails the test outright when nothing has
     * been copied.
     */
    private fun clipboard(screen: Screen) =
        (screen.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()

    /**
     * Null until something has been spoken, which the French-locale test relies on.
     */
    private fun spoken(screen: Screen) = shadowOf(screen.tts()).lastSpokenText

    @Test
    fun opensWithHiddenTitleAndButtonsAndEnablesSpeechOnceTheEngineHasAVoice() {
        val screen = Screen()
        assertEquals(0, screen.activity.supportActionBar!!.displayOptions and ActionBar.DISPLAY_SHOW_TITLE)
        assertFalse(screen.visible(R.id.ttsButton) || screen.visible(R.id.copyButton) || screen.visible(R.id.shareButton))
        val tts = screen.view<View>(R.id.ttsButton)
        tts.isEnabled = false // the layout's android:enabled, which Robolectric's View does not apply
        // An engine that starts with no voice for the device's locale must leave the button
        // disabled.
        shadowOf(screen.tts()).onInitListener.onInit(TextToSpeech.SUCCESS)
        assertFalse(tts.isEnabled) // no voice for the device's locale
        screen.speechReady()
        assertTrue(tts.isEnabled)
    }

    @Test
    fun looksUpEnglishWordWithItsPartsOfSpeechSeparated() {
        val screen = Screen()
        screen.tap("love")
        assertEquals("", screen.headline()) // the tap returns before the service answers
        // Waits for the serial executor to finish the look-up, then idles the main looper so its
        // result is drawn.
        screen.answered()
        assertEquals("renmen", screen.headline())
        assertEquals(love, screen.rows())
        assertTrue(screen.visible(R.id.copyButton) && screen.visible(R.id.shareButton) && screen.visible(R.id.adView))
    }

    @Test
    fun looksUpCreoleWord() {
        val screen = Screen()
        screen.lookUp("manje", forward = false)
        assertEquals("eat", screen.headline())
        assertEquals(listOf("eat" to "manje", " " to " ", "food" to "manje"), screen.rows())
    }

    @Test
    fun dictionaryWhoseFirstGroupLacksItsEntriesStillReplacesTheList() {
        val screen = Screen()
        screen.lookUp("love")
        val answer = File.createTempFile("answer", ".json")
        // The verb group has its part of speech and terms but no entry array; the noun group is
        // complete.
        answer.writeText("""[[["eat","manje"]],[["verb",["eat"]],["noun",["food"],[["food",["manje"]]],"manje"]],"ht"]""")
        // Never null here: building Screen started the server, which sets this property, and
        // setProperty in the finally rejects a null value.
        val service = System.getProperty("translator.url")
        // Translator reads its answer with URL.readText, so a file URI serves this fixed answer
        // without any server.
        System.setProperty("translator.url", answer.toURI().toString())
        try {
            screen.lookUp("manje", forward = false)
        } finally {
            System.setProperty("translator.url", service)
        }
        // The verb group adds no rows and the noun group adds its blank separator and food →
        // manje, while none of the earlier love rows remain.
        assertEquals(listOf(" " to " ", "food" to "manje"), screen.rows())
    }

    @Test
    fun emptyFieldKeepsHeadlineAndList() {
        val screen = Screen()
        screen.lookUp("love")
        screen.lookUp("")
        assertEquals("renmen", screen.headline())
        assertEquals(love, screen.rows())
    }

    @Test
    fun withoutNetworkSaysSoAndLooksNothingUp() {
        val screen = Screen()
        shadowOf(screen.activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        screen.lookUp("love")
        assertEquals("No internet connection", screen.snackbar())
        assertEquals("", screen.headline())
    }

    @Test
    fun speaksHeadlineInTargetLanguageOrDeviceLocale() {
        val screen = Screen()
        screen.speechReady()
        screen.lookUp("manje", forward = false)
        screen.view<View>(R.id.ttsButton).performClick()
        assertEquals("eat", spoken(screen))
        // Creole → English targets English, so the engine is switched to Locale.ENGLISH before
        // speaking.
        assertEquals(Locale.ENGLISH, shadowOf(screen.tts()).currentLanguage)
        screen.lookUp("love")
        // The engine has a voice only for the device locale, so for the Creole headline speech
        // falls back to that locale and the button stays shown.
        assertTrue(screen.visible(R.id.ttsButton))
        screen.view<View>(R.id.ttsButton).performClick()
        assertEquals("renmen", spoken(screen))
        assertEquals(Locale.getDefault(), shadowOf(screen.tts()).currentLanguage)
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    fun speechIsOffWhenDeviceLocaleMatchesNeitherLanguage() {
        val screen = Screen()
        screen.speechReady()
        screen.lookUp("love")
        assertFalse(screen.visible(R.id.ttsButton))
        val list = screen.view<ListView>(R.id.listView)
        list.onItemLongClickListener.onItemLongClick(list, null, 0, 0)
        assertNull(spoken(screen))
    }

    @Test
    fun copiesHeadlineWord() {
        val screen = Screen()
        screen.lookUp("love")
        screen.view<View>(R.id.copyButton).performClick()
        assertEquals("renmen", clipboard(screen))
        assertEquals("Copied", screen.snackbar())
    }

    @Test
    fun sharesHeadlineWord() {
        val screen = Screen()
        screen.lookUp("love")
        screen.view<View>(R.id.shareButton).performClick()
        val chooser = shadowOf(screen.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(listOf(Intent.ACTION_SEND, "text/plain", "renmen"), listOf(send.action, send.type, send.getStringExtra(Intent.EXTRA_TEXT)))
    }

    @Test
    fun clearEmptiesFieldHeadlineAndList() {
        val screen = Screen()
        screen.lookUp("love")
        screen.view<View>(R.id.clearButton).performClick()
        assertEquals("", screen.view<EditText>(R.id.editText).text.toString())
        assertEquals("", screen.headline())
        // Clearing drops the adapter entirely rather than leaving an empty one.
        assertNull(screen.view<ListView>(R.id.listView).adapter)
    }

    @Test
    fun rowTapCopiesItsTermAndLongPressSpeaksIt() {
        val screen = Screen()
        screen.speechReady()
        screen.lookUp("love")
        val list = screen.view<ListView>(R.id.listView)
        // Row 2 of love is lanmou → love; tapping it copies the term, not the meaning.
        list.performItemClick(list.adapter.getView(2, null, list), 2, 2)
        assertEquals("lanmou", clipboard(screen))
        list.onItemLongClickListener.onItemLongClick(list, null, 0, 0)
        assertEquals("renmen", spoken(screen))
    }

    @Test
    fun instantAppOffersTheFullVersionInTheStore() {
        val app = RuntimeEnvironment.getApplication()
        // Marking the package instant must come before Screen is built, since the offer is
        // expected as soon as the activity has started.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.privateFlags =
            ApplicationInfo.PRIVATE_FLAG_INSTANT
        val screen = Screen()
        assertEquals("Install full dictionary version", screen.snackbar())
        // The snackbar's action starts an activity whose data is the store URI for this app's
        // package.
        screen.view<View>(com.google.android.material.R.id.snackbar_action).performClick()
        assertEquals(Uri.parse("market://details?id=com.fa.dictionary.english.ht"), shadowOf(screen.activity).nextStartedActivity.data)
    }
}
