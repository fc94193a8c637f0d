package dev.dalravex.chibinote

import java.io.File

/** One banner shown by [AdBanner]. Built-in slots carry a bundled [asset]; server-supplied
 *  slots ([file] set, [asset] null) draw the downloaded WebP. */
data class AdSlot(
    val asset: String?,
    val file: File?,
    val url: String,
    val rotateMs: Long,
)
