package dev.dalravex.chibinote

import androidx.room.Entity
import androidx.room.PrimaryKey

/** One search query; the query is the key, so searching it again only moves it up. */
@Entity(tableName = "history")
data class SearchHistory(
    @PrimaryKey val q: String,
    val usedAt: Long = System.currentTimeMillis(),
)
