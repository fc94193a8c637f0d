package dev.dalravex.chibinote.upd

import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

/** Вычисление и сравнение sha256. */
object Hash {

    /**
     * Two lowercase hex digits per byte, negative bytes included (-1 → ff), so 32 bytes give 64
     * characters.
     */
    private fun hex(b: ByteArray): String =
        b.joinToString("") { "%02x".format(it) }

    /** sha256 содержимого в hex lowercase. */
    fun sha256(bytes: ByteArray): String =
        hex(MessageDigest.getInstance("SHA-256").digest(bytes))

    /** sha256 файла потоково, без чтения целиком в память. */
    fun sha256(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { inp ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = inp.read(buf)
                // A negative count marks the end of the file.
                if (n < 0) break
                // Only n bytes are fresh, and the rest of the buffer may hold older data.
                md.update(buf, 0, n)
            }
        }
        return hex(md.digest())
    }

    /** Корректный sha256 = ровно 64 hex-символа после обрезки пробелов (регистр не важен). */
    fun isHex64(s: String?): Boolean = s != null && s.trim().matches(Regex("^[0-9a-fA-F]{64}$"))

    /** Совпадение двух sha256, регистронезависимое; null/мусор ⇒ false. */
    fun matches(a: String?, b: String?): Boolean =
        isHex64(a) && isHex64(b) && a!!.trim().equals(b!!.trim(), ignoreCase = true)
}
