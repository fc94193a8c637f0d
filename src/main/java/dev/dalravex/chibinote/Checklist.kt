/*
 * Stores checklist items as lines of text: an optional "[x] " or "[ ] " prefix, the item text,
 * then an optional tab and digits holding the due value. parse and encode convert between that
 * form and CheckItem lists.
 */
package dev.dalravex.chibinote

object Checklist {
    private val DUE = Regex("\t(\\d+)$")

    private fun item(t: String, ch: Boolean): CheckItem {
        // Without trailing tab-digits the whole line is the text; digits too large for a Long give
        // a null due, e.g. "Buy\t42" gives text "Buy" and due 42.
        val match = DUE.find(t) ?: return CheckItem(t, ch)
        return CheckItem(t.substring(0, match.range.first), ch, match.groupValues[1].toLongOrNull())
    }

    fun parse(content: String): List<CheckItem> {
        if (content.isEmpty() || NoteCrypto.isEncrypted(content)) return emptyList()
        return content.split('\n').map { ln ->
            when {
                ln.startsWith("[x] ") -> item(ln.substring(4), true)
                ln.startsWith("[ ] ") -> item(ln.substring(4), false)
                else -> item(ln, false) // нет префикса = невыполнен
            }
        }
    }

    /**
     * Tabs and newlines in the text become spaces, so each item stays on one line and its text
     * cannot pass for a due suffix.
     */
    fun encode(items: List<CheckItem>): String =
        items.joinToString("\n") { (if (it.checked) "[x] " else "[ ] ") + it.text.replace('\n', ' ').replace('\t', ' ') + (it.due?.let { d -> "\t$d" } ?: "") }

    // --- конвертация текст <-> чеклист ---
    fun toText(content: String): String = parse(content).joinToString("\n") { it.text }
    fun fromText(text: String): String =
        encode(text.split('\n').filter { it.isNotBlank() }.map { CheckItem(it, false) })
}
