/*
 * Turns WordEntry items into list rows: getView fills a row's word and meaning TextViews from the
 * entry at that position, so any layout passed in must hold both ids.
 */
package core

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.fa.dictionary.english.feature.WordEntry
import com.fa.dictionary.english.ht.R

/** Shows each dictionary entry, its term over its meaning, in the given row layout. */
class WordAdapter(context: Context, private val layout: Int, entries: List<WordEntry>) :
    ArrayAdapter<WordEntry>(context, layout, entries) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled row from the ListView is refilled as it is; only without one is the layout
        // inflated, left unattached for the list to add.
        val row = convertView ?: LayoutInflater.from(context).inflate(layout, parent, false)
        val entry = getItem(position)!!
        row.findViewById<TextView>(R.id.word).text = entry.word
        row.findViewById<TextView>(R.id.meaning).text = entry.meaning
        return row
    }
}
