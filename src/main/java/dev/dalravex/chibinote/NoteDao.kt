/*
 * Room queries behind the note lists, trash, reminders, search, widget rows and sync. A note is in
 * the trash when deletedAt is non-null. Active lists also filter on archived and sort pinned notes
 * first. Sync reads dirty() and then clears rows by uid with markClean, which also stamps
 * modifiedAt.
 */
package dev.dalravex.chibinote

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface NoteDao {
    @Query("SELECT * FROM Note WHERE deletedAt IS NULL AND archived = :archived ORDER BY pinned DESC, modifiedAt DESC")
    fun observeActive(archived: Boolean): Flow<List<Note>>

    @Query("SELECT * FROM Note WHERE deletedAt IS NOT NULL ORDER BY deletedAt DESC")
    fun observeTrash(): Flow<List<Note>>

    /**
     * strftime('%s','now') gives seconds, so multiplying by 1000 lets it compare with millisecond
     * reminderAt. Only reminders still in the future match.
     */
    @Query("SELECT * FROM Note WHERE deletedAt IS NULL AND reminderAt IS NOT NULL AND reminderAt > strftime('%s','now')*1000")
    fun observeWithReminder(): Flow<List<Note>>

    @Query("SELECT * FROM Note WHERE id = :id") suspend fun byId(id: Long): Note?
    @Query("SELECT * FROM Note WHERE uid = :uid") suspend fun byUid(uid: String): Note?
    @Query("SELECT * FROM Note WHERE deletedAt IS NULL ORDER BY modifiedAt DESC LIMIT :n") suspend fun latest(n: Int): List<Note>
    @Query("SELECT * FROM Note WHERE dirty = 1") suspend fun dirty(): List<Note>
    @Query("UPDATE Note SET dirty = 0, modifiedAt = :modifiedAt WHERE uid = :uid") suspend fun markClean(uid: String, modifiedAt: Long)

    /**
     * Inserts or updates by the primary key id, so a Note whose id is 0 becomes a new row.
     */
    @Upsert suspend fun upsert(note: Note): Long

    /**
     * Subtracting the length without newlines counts the line breaks in content. A note qualifies
     * if it has at least two line breaks, or if it is a non-empty type-3 note. Locked notes are
     * excluded.
     */
    @Query("SELECT * FROM Note WHERE deletedAt IS NULL AND locked = 0 AND ((type = " +
           "3 AND LENGTH(content) > 0) OR (LENGTH(content) - " +
           "LENGTH(REPLACE(content, char(10), '')) >= 2)) ORDER BY pinned DESC, " +
           "modifiedAt DESC LIMIT 3") suspend fun withTasks(): List<Note>
    @Query("SELECT * FROM Note WHERE deletedAt IS NULL AND reminderAt IS NOT NULL "+
           "AND reminderAt > strftime('%s','now')*1000 ORDER BY reminderAt LIMIT 3") suspend fun withReminders(): List<Note>
    /**
     * q goes into LIKE unchanged, so substring matching needs % wildcards in the argument. Locked
     * notes are never searched.
     */
    @Query("SELECT * FROM Note WHERE deletedAt IS NULL AND locked = 0 AND (title " +
           "LIKE :q OR content LIKE :q) ORDER BY modifiedAt DESC") suspend fun search(q: String): List<Note>
    @Query("DELETE FROM Note") suspend fun deleteAll()
    @Query("SELECT * FROM Note") suspend fun all(): List<Note>
}
