// Stand-in for the online translation service, which can't be reached here: a small HTTP server on
// this machine that looks a word up either way in words.tsv beside this file (English, Haitian
// Creole, part of speech) and answers in the service's shape: [[[translation, text]], the dictionary
// (one [part of speech, [terms], [[term, [back-translations]]...], text] group each) or null, source].
package translation

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

object TranslationService {
    private val rows = File("stubs/translation/words.tsv").readLines().filter { it.isNotBlank() }.map { it.split("\t") }
    private val columns = mapOf("en" to 0, "ht" to 1)

    /** Starts the server on a free local port and points Translator at it. */
    fun start() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/translate_a/single") { exchange ->
            val params = exchange.requestURI.rawQuery.split("&")
                .map { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            fun param(name: String) = params.filter { it.first == name }.map { it.second }
            val body = answer(param("sl")[0], param("tl")[0], param("q")[0], "bd" in param("dt")).toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        System.setProperty("translator.url", "http://127.0.0.1:${server.address.port}/translate_a/single")
    }

    private fun answer(from: String, to: String, text: String, dictionary: Boolean): String {
        val word = text.trim().lowercase()
        if (word.isEmpty()) return JSONArray().put(JSONObject.NULL).put(JSONObject.NULL).put(from).toString()
        val source = columns.getValue(from)
        val target = columns.getValue(to)
        val found = rows.filter { it[source] == word }
        val groups = JSONArray()
        found.groupBy { it[2] }.forEach { (partOfSpeech, matches) ->
            val terms = matches.map { it[target] }.distinct()
            val entries = terms.map { term ->
                val back = rows.filter { it[target] == term && it[2] == partOfSpeech }.map { it[source] }
                JSONArray().put(term).put(JSONArray(back))
            }
            groups.put(JSONArray().put(partOfSpeech).put(JSONArray(terms)).put(JSONArray(entries)).put(word))
        }
        val translation = JSONArray().put(found.firstOrNull()?.get(target) ?: text).put(text)
        return JSONArray().put(JSONArray().put(translation))
            .put(if (dictionary && groups.length() > 0) groups else JSONObject.NULL).put(from).toString()
    }
}
