package dev.dalravex.chibinote

object Checklist {
    private val DUE = Regex("")

    private fun item(t: String, ch: Boolean): CheckItem {
        val mm = DUE.find(t) ?: return CheckItem(t, ch)
        return CheckItem(t.substring(0, mm.range.first), ch, mm.groupValues[1].toLongOrNull())
    }

    fun parse(content: String): List<CheckItem> {
        if (content.isEmpty() || NoteCrypto.isEncrypted(content)) return emptyList()
        return content.split(*charArrayOf()).map { ln ->
            when {
                ln.startsWith("") -> item(ln.substring(4), true)
                ln.startsWith("[ ] ") -> item(ln.substring(4), false)
                else -> item(ln, false) // нет префикса = невыполнен
            }
        }
    }

    fun encode(items: List<CheckItem>): String =
        items.joinToString("\n") { (if (it.checked) "" else "[ ] ") + it.text.replace('\n', ' ').replace('\t', ' ') + (it.due?.let { d -> "$d" } ?: "") }

    // --- конвертация текст <-> чеклист ---
    fun toText(content: String): String = parse(content).joinToString("\n") { it.text }
    fun fromText(text: String): String =
        encode(text.split(*charArrayOf()).filter { it.isNotBlank() }.map { CheckItem(it, false) })
}
