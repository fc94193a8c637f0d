/*
 * Room access to search history: observe emits entries newest usedAt first on each change, add
 * replaces a conflicting row, clear deletes all rows.
 */
package dev.dalravex.chibinote

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface HistoryDao {
    @Query("SELECT * FROM history ORDER BY usedAt DESC")
    fun observe(): Flow<List<SearchHistory>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun add(h: SearchHistory)

    @Query("DELETE FROM history")
    suspend fun clear()
}
