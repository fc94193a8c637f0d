/*
 * Room database over notes, folders and search history, with one DAO accessor per table. A shared
 * instance is created lazily and can be closed and reset.
 */
package dev.dalravex.chibinote

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import java.io.IOException

@Database(
    entities = [Note::class, Folder::class, SearchHistory::class],
    version = DB_VERSION,
    exportSchema = true,
)
abstract class AppDb : RoomDatabase() {
    abstract fun notes(): NoteDao

    abstract fun folders(): FolderDao

    abstract fun history(): HistoryDao

    companion object {
        @Volatile
        private var inst: AppDb? = null

        /** Closes and forgets the singleton so the next get() opens the database again. */
        @Throws(IOException::class)
        fun resetForTests() {
            // Closing before clearing releases the open connection the next get() would otherwise
            // leave behind.
            inst?.close()
            inst = null
        }

        /**
         * Double-checked locking: the volatile read skips the lock once built, and the second
         * check inside synchronized stops two threads building twice. applicationContext avoids
         * holding an Activity.
         */
        fun get(ctx: Context): AppDb =
            inst ?: synchronized(this) {
                inst ?: Room.databaseBuilder(ctx.applicationContext, AppDb::class.java, "chibinote.db")
                    .addMigrations(MIGRATION_1_2, MIGRATION_2_3)
                    .build()
                    .also { inst = it }
            }
    }
}
