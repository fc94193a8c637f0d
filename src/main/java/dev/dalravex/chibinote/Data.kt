/*
 * Holds the note type and reminder constants, the Room schema version with its migrations, and
 * helpers that order notes and derive a display title.
 */
package dev.dalravex.chibinote

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

const val TYPE_TEXT = 0
const val TYPE_CHECKLIST = 1
const val REM_NONE = 0
const val REM_TIME = 1
const val REM_ALLDAY = 2
const val REM_STATUSBAR = 3      // строка статуса
const val DB_VERSION = 3

// миграция 1 -> 2: календарь и стиль будильника
val MIGRATION_1_2 = object : Migration(1, 2) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // SQLite only adds a NOT NULL column that has a default, so every existing row gets 0
        // here.
        db.execSQL("ALTER TABLE Note ADD COLUMN calendarOnly INTEGER NOT NULL DEFAULT 0")
        db.execSQL("ALTER TABLE Note ADD COLUMN alarmStyle INTEGER NOT NULL DEFAULT 0")
    }
}

// миграция 2 -> 3: теги
val MIGRATION_2_3 = object : Migration(2, 3) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE Note ADD COLUMN tags TEXT NOT NULL DEFAULT ''")
    }
}

// ---------- Сортировка ----------
fun sortNotes(list: List<Note>, mode: SortMode): List<Note> {
    val sel: Comparator<Note> = when (mode) {
        SortMode.MODIFIED -> compareByDescending { it.modifiedAt }
        SortMode.CREATED  -> compareByDescending { it.createdAt }
        SortMode.ALPHA    -> compareBy(String.CASE_INSENSITIVE_ORDER) { it.displayTitle() }
        SortMode.COLOR    -> compareBy<Note> { it.color }.thenByDescending { it.modifiedAt }
        // Notes without a reminder map to Long.MAX_VALUE and sort last.
        SortMode.REMINDER -> compareBy { it.reminderAt ?: Long.MAX_VALUE }
    }
    // Pinned notes come first because true sorts above false when descending; sortedWith is
    // stable, so ties keep the input order.
    return list.sortedWith(compareByDescending<Note> { it.pinned }.then(sel))
}

/**
 * A blank title falls back to a placeholder for encrypted content, otherwise to the first
 * non-blank line of the text, trimmed: "\n  Milk \nEggs" gives "Milk".
 */
fun Note.displayTitle(): String = title.ifBlank {
    if (NoteCrypto.isEncrypted(content)) "🔐 Зашифрованная заметка"
    else (if (type == TYPE_CHECKLIST) Checklist.toText(content) else content)
        .lineSequence().firstOrNull { it.isNotBlank() }?.trim() ?: "(без названия)"
}

/** The note's text as plain lines; a checklist lists its items' text. */
fun preview(n: Note): String = if (n.type == TYPE_CHECKLIST) Checklist.toText(n.content) else n.content
