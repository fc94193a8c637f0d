package dev.dalravex.chibinote.upd

/** Слот баннера: ссылка, картинка и период смены кадра. */
data class BannerSlot(
    val url: String,
    val imageUrl: String,
    val rotateMs: Long,
)
