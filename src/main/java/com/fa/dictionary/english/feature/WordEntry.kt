package com.fa.dictionary.english.feature

/** One dictionary row: a term and its back-translations. */
class WordEntry(val word: String, val meaning: String)
