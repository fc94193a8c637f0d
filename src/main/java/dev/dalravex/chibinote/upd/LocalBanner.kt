package dev.dalravex.chibinote.upd

import java.io.File

/** Локальный баннер: ссылка, файл картинки и период смены кадра. */
data class LocalBanner(
    val url: String,
    val file: File,
    val rotateMs: Long,
)
