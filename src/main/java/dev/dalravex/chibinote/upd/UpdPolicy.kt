package dev.dalravex.chibinote.upd

import java.net.URI
import java.util.Locale

/** URL and size rules for the updater. All checks fail closed. */
object UpdPolicy {
    const val HOST = "updates.example"
    const val DIR = "/dl/apps/chibinote/"
    const val BASE_URL = "https://$HOST$DIR"
    const val BANNERS_URL = BASE_URL + "banners.json"

    // One timeout for every request.
    const val TIMEOUT_MS = 8000

    const val APK_MIME = "application/vnd.android.package-archive"

    const val MAX_JSON = 65536
    const val MAX_IMAGE = 1024 * 1024
    /**
     * Long, so a running byte total compares against it without Int overflow.
     */
    const val MAX_APK = 120L * 1024 * 1024

    const val USER_AGENT = "ChibiNote"

    /**
     * Anchored, so the whole name must be like "ChibiNote-1.2.3.apk".
     */
    private val APK_NAME = Regex("^ChibiNote-\\d+\\.\\d+\\.\\d+\\.apk$")
    private val IMG = listOf(".webp", ".png", ".jpg", ".jpeg")
    // Hosts a banner link may open.
    val BANNER_LINK_HOSTS = setOf(
        "partner-a.example", "www.partner-a.example",
        "updates.example", "www.updates.example",
        "partner-b.example", "www.partner-b.example",
        "partner-c.example", "www.partner-c.example",
    )

    /**
     * Null or malformed input becomes null instead of throwing; every check treats that as
     * rejection.
     */
    private fun uri(url: String?): URI? = runCatching { URI(url ?: return null) }.getOrNull()

    fun urlAllowed(url: String?): Boolean {
        val u = uri(url) ?: return false
        if (u.scheme?.lowercase() != "https") return false
        if (u.rawUserInfo != null) return false
        if (u.rawFragment != null) return false
        // Only an absent port or 443 passes.
        if (u.port != -1 && u.port != 443) return false
        if (u.host?.lowercase() != HOST) return false
        val p = u.rawPath ?: return false
        if (!p.startsWith(DIR)) return false
        // Refusing "..", '%' and '\' keeps traversal or encoded separators from escaping the DIR
        // prefix match.
        if (p.contains("..") || p.contains('%') || p.contains('\\')) return false
        return true
    }

    /** Renderable banner image. Pictures only, no query allowed. */
    fun imageAllowed(url: String?): Boolean {
        val u = uri(url) ?: return false
        if (!urlAllowed(url) || u.rawQuery != null) return false
        // Matches on the decoded, lower-cased path, so ".PNG" passes.
        return IMG.any { u.path.lowercase().endsWith(it) }
    }

    /** APK we will download: exact release name in our fixed dir. No query. No encoded path. */
    fun apkAllowed(url: String?): Boolean {
        val u = uri(url) ?: return false
        if (!urlAllowed(url) || u.rawQuery != null) return false
        val p = u.rawPath ?: return false
        // The rest must contain no slash, so only files directly inside DIR qualify.
        val name = p.removePrefix(DIR)
        if (name.contains('/')) return false
        return APK_NAME.matches(name)
    }

    /** Link into the update host (with or without www): https, default port, no user info, no query. */
    fun linkAllowed(url: String?): Boolean {
        val u = uri(url) ?: return false
        val host = u.host?.lowercase() ?: return false
        if (u.scheme?.lowercase() != "https") return false
        if (u.rawUserInfo != null || u.rawQuery != null) return false
        if (u.port != -1 && u.port != 443) return false
        // Unlike urlAllowed, any path is accepted and fragments are not refused.
        return host == HOST || host == "www.updates.example"
    }

    /** Optional banner link: https, default port, no user info, query or fragment, host in
     *  BANNER_LINK_HOSTS. */
    fun bannerLinkAllowed(url: String?): Boolean {
        val u = uri(url) ?: return false
        if (u.scheme?.lowercase() != "https") return false
        if (u.rawUserInfo != null || u.rawQuery != null || u.rawFragment != null) return false
        if (u.port != -1 && u.port != 443) return false
        // Exact host match after lower-casing; subdomains outside the set are refused.
        return u.host?.lowercase() in BANNER_LINK_HOSTS
    }

    /** Supported UI languages. Anything unknown → English. */
    private val LANGS = setOf("ru", "en", "uk")
    /**
     * Any code outside LANGS maps to "en", e.g. "de" → "en".
     */
    fun lang(l: String): String = if (l in LANGS) l else "en"
    fun uiLang(sys: String = Locale.getDefault().language): String = lang(sys)

    /** Strip anything but digits/dots before it reaches a URL. */
    private fun ver(v: String): String = v.filter { it.isDigit() || it == '.' }.take(12)

    /** version.json URL carrying the running build's version name and code. */
    fun versionUrl(versionName: String, versionCode: Int): String =
        BASE_URL + "version.json?ver=" + ver(versionName) + "&code=" + versionCode
}
