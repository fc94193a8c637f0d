package dev.dalravex.chibinote

/** Screens of the app's back stack; the four tabs are Notes, Calendar, Search and More. */
sealed interface Screen {
    data object Notes : Screen
    data object Calendar : Screen
    data object Search : Screen
    data object More : Screen
    data object Archive : Screen
    data object Trash : Screen
    data object Settings : Screen
    data object Backup : Screen
    data object Password : Screen
    data object Folders : Screen
    /** An existing note by [id], or a new one (id 0) of [type]. */
    data class Editor(val id: Long, val type: Int = TYPE_TEXT) : Screen
}

/** Note list order; the ordinal is stored in Prefs.sort. */
enum class SortMode { MODIFIED, CREATED, ALPHA, COLOR, REMINDER }
