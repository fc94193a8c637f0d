package dev.dalravex.chibinote

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * Note() builds a new, unsaved note. Its id of 0 lets Room assign the key on insert, and both
 * timestamps are taken when the object is constructed.
 */
@Entity
data class Note(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val uid: String = UUID.randomUUID().toString(),
    val title: String = "",
    val content: String = "",
    val type: Int = TYPE_TEXT,
    val color: Int = 3,
    val folderId: Long? = null,
    val pinned: Boolean = false,
    val locked: Boolean = false,
    val archived: Boolean = false,
    val deletedAt: Long? = null,        // non-null => in trash
    val createdAt: Long = System.currentTimeMillis(),
    val modifiedAt: Long = System.currentTimeMillis(),
    val reminderType: Int = REM_NONE,
    val reminderAt: Long? = null,
    val repeat: Int = REPEAT_NONE,
    val icon: String = "",
    val purged: Boolean = false,
    val dirty: Boolean = true,                 // needs sync push
    val calendarOnly: Boolean = false,          // calendar-only event
    val alarmStyle: Int = 0,                     // alarm style
    val tags: String = ""                       // labels
)
