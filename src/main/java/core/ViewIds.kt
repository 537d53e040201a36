package core

import com.fa.dictionary.english.ht.R

/** Ids of views that the screen looks up by name. */
object ViewIds {
    val toolbar = R.id.toolbar
}
