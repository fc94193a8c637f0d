/*
 * Fetches update data over HTTPS under UpdPolicy's rules: small JSON text, size-capped image bytes
 * and the APK file. Every request goes through open, which rejects URLs that urlAllowed refuses,
 * turns off redirects and caching, and sets the shared timeouts. Each public call needs status 200
 * and disconnects in finally. Exceptions become null or false through runCatching. Bodies are read
 * in chunks with a running byte count, so an oversized response is dropped instead of cut short.
 */
package dev.dalravex.chibinote.upd

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

object UpdNet {

    @Throws(IOException::class)
    private fun open(url: String, accept: String): HttpURLConnection? {
        // A refused URL yields null, and every caller turns that into a null or false result.
        if (!UpdPolicy.urlAllowed(url)) return null
        return (URL(url).openConnection() as HttpURLConnection).apply {
            // A 3xx reply is not followed off the allowed host; callers see a non-200 code and
            // fail.
            instanceFollowRedirects = false
            connectTimeout = UpdPolicy.TIMEOUT_MS
            readTimeout = UpdPolicy.TIMEOUT_MS
            useCaches = false
            setRequestProperty("User-Agent", UpdPolicy.USER_AGENT)
            setRequestProperty("Accept", accept)
        }
    }

    /** GET a small JSON text. Returns null on any failure. */
    fun text(url: String): String? = runCatching {
        // This return leaves text itself, so a refused URL gives null without reaching getOrNull.
        val c = open(url, "application/json") ?: return null
        try {
            if (c.responseCode != 200) return null
            val out = c.inputStream.use { readLimited(it, UpdPolicy.MAX_JSON.toLong()) } ?: return null
            String(out, Charsets.UTF_8)
        } finally { c.disconnect() }
    }.getOrNull()

    /** GET a size-capped image body. Returns null on any failure. */
    fun bytes(url: String, max: Long): ByteArray? = runCatching {
        val c = open(url, "image/webp") ?: return null
        try {
            if (c.responseCode != 200) return null
            c.inputStream.use { readLimited(it, max) }
        } finally { c.disconnect() }
    }.getOrNull()

    /** Stream the APK to [dest] (.part → rename). Size-capped, allowed https URLs only. */
    fun download(url: String, dest: File): Boolean = runCatching {
        if (!UpdPolicy.apkAllowed(url)) return false
        val c = open(url, UpdPolicy.APK_MIME) ?: return false
        // Only the read timeout is raised for the long APK body; the connect timeout stays at
        // TIMEOUT_MS.
        c.readTimeout = 30000
        try {
            if (c.responseCode != 200) return false
            dest.parentFile?.mkdirs()
            // The file at dest only appears after the whole body has arrived within the cap.
            val part = File(dest.path + ".part")
            var total = 0L
            c.inputStream.use { inp ->
                part.outputStream().use { outp ->
                    val buf = ByteArray(65536)
                    while (true) {
                        val n = inp.read(buf)
                        if (n < 0) break
                        total += n
                        // The count is checked before writing, so exactly MAX_APK bytes pass,
                        // while one byte more deletes the partial file and returns false.
                        if (total > UpdPolicy.MAX_APK) { part.delete(); return false }
                        outp.write(buf, 0, n)
                    }
                }
            }
            dest.delete()
            // The result of renameTo becomes the result of download.
            part.renameTo(dest)
        } finally { c.disconnect() }
    }.getOrElse { false }

    /** Reads the whole stream, or returns null once more than [max] bytes arrive. */
    @Throws(IOException::class)
    fun readLimited(inp: InputStream, max: Long): ByteArray? {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(16384)
        var total = 0L
        while (true) {
            val n = inp.read(buf)
            if (n < 0) break
            total += n
            // With max 65536, a body of exactly 65536 bytes is returned, but a 65537th byte gives
            // null.
            if (total > max) return null
            out.write(buf, 0, n)
        }
        return out.toByteArray()
    }
}
