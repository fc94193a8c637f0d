package dev.dalravex.chibinote.upd

/**
 * Кампания баннеров. [id] — стабильный ключ кампании.
 */
data class Campaign(
    val id: String,
    val url: String,
    val images: List<String>,
    val rotateMs: Long,
)
