package dev.dalravex.chibinote

/** Note tags, stored as one comma-separated string. */
object Tags {
    /**
     * Parse a UI field into a clean tag list: commas, spaces, semicolons and
     * leading '#' are all accepted, so "work, #Idea chores" works.
     */
    fun parse(s: String): List<String> =
        s.split(',', ' ', ';')
            .map { it.trim().trimStart('#') }
            .filter { it.isNotEmpty() }
            .distinct()

    /** Store form: comma-separated, no spaces. */
    fun encode(list: List<String>): String = list.joinToString(",")

    /** Display form: hashtag style, "#work #idea". */
    fun show(s: String): String = parse(s).joinToString(" ") { "#$it" }
}
