package core

import java.net.URL
import java.net.URLEncoder

/** Asks the online translation service for a text's translation and dictionary entries. */
object Translator {
    /** The service's address, unless the system property translator.url names another. */
    private const val SERVICE = "https://translate.googleapis.com/translate_a/single"

    fun translate(from: String, to: String, text: String): String {
        // Only the text is URL-encoded; dt=bd asks for dictionary entries as well as the
        // translation.
        val query = "client=gtx&sl=$from&tl=$to&dt=t&dt=bd&q=" + URLEncoder.encode(text, "UTF-8")
        // The property is read on every call, so a test can repoint it between look-ups.
        return URL(System.getProperty("translator.url", SERVICE) + "?" + query).readText()
    }
}
