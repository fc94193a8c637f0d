package dev.dalravex.chibinote

/** A note as it travels to/from the sync server. */
data class SyncNote(
    val uid: String,
    val title: String,
    val content: String,
    val type: Int,
    val color: Int,
    val pinned: Boolean,
    val locked: Boolean,
    val archived: Boolean,
    val deletedAt: Long?,
    val createdAt: Long,
    val updatedAt: Long,
    val reminderType: Int,
    val reminderAt: Long?,
    val repeat: Int,
    val icon: String,
    val tombstone: Boolean,
    val calendarOnly: Boolean = false,
    val alarmStyle: Int = 0,
    val tags: String = "",
)
