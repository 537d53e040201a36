package core

/** The language pair of the current look-up, shared by the screen and its translate task. */
object LangPair {
    /**
     * Both codes start empty and hold whatever was last set.
     */
    private var from = ""
    private var to = ""

    fun getFrom() = from

    fun setFrom(code: String) {
        from = code
    }

    fun getTo() = to

    fun setTo(code: String) {
        to = code
    }
}
