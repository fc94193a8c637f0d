/*
 * Room access to folders: observe emits all rows by id on each table change; upsert replaces a
 * same-id row, returning its row id.
 */
package dev.dalravex.chibinote

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface FolderDao {
    @Query("SELECT * FROM folders ORDER BY id") fun observe(): Flow<List<Folder>>
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsert(f: Folder): Long
    @Delete suspend fun delete(f: Folder)
}
