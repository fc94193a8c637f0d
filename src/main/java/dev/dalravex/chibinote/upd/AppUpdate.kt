package dev.dalravex.chibinote.upd

/**
 * fileName is the text after the last '/', or the whole URL if it has no '/'.
 */
data class AppUpdate(
    val versionName: String,
    val versionCode: Int,
    val url: String,
    val sha256: String?,
    val notes: String,
) {
    /** Устанавливать можно только при корректном sha256 и разрешённом URL. */
    val installable: Boolean
        get() = sha256 != null && Hash.isHex64(sha256) && UpdPolicy.apkAllowed(url)
    /** Имя файла — из URL релиза. */
    val fileName: String get() = url.substringAfterLast('/')
}
