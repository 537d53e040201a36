package com.fa.dictionary.english.feature

import com.fa.dictionary.english.ht.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start (README): looks up -Dword (English → Creole, or the other way with -Dback) through
 * the translation stand-in and prints what the screen then shows. The normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val screen = Screen()
        screen.speechReady()
        // Goes forward unless -Dback is set to any value; without -Dword the field is left empty.
        screen.lookUp(System.getProperty("word", ""), System.getProperty("back") == null)
        // Read first because it runs the main looper, which lets pending updates reach the screen
        // before it is printed.
        val snackbar = screen.snackbar()
        println("Headline: " + screen.headline())
        screen.rows().forEach { println("Row: " + it.first + " | " + it.second) }
        val buttons = mapOf("speak" to R.id.ttsButton, "copy" to R.id.copyButton, "share" to R.id.shareButton, "ad" to R.id.adView)
        println("Visible: " + buttons.filterValues { screen.visible(it) }.keys.joinToString())
        println("Snackbar: " + (snackbar ?: "none"))
    }
}
