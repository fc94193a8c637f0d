package dev.dalravex.chibinote

/** One checklist line: label, done flag, and an optional due time in epoch milliseconds. */
data class CheckItem(val text: String, val checked: Boolean, val due: Long? = null) {
    /** Past its due time and still not done. */
    fun overdue(now: Long = System.currentTimeMillis()) = !checked && due != null && due < now
}
