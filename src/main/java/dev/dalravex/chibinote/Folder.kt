/*
 * Room entity for the folders table; id 0 lets Room generate the key.
 */
package dev.dalravex.chibinote

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "folders")
data class Folder(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val icon: String = "",
)
