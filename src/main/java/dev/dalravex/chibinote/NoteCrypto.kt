/*
 * Encrypts note text with an AES key derived from a passphrase and a fresh random salt. The Base64
 * result is prefixed with PREFIX so isEncrypted can tell ciphertext from plain content. encrypt
 * and decrypt share one byte layout: a 16-byte salt, then a 12-byte IV, then the GCM ciphertext
 * with its 128-bit tag. decrypt re-derives the key from the salt stored in that layout.
 */
package dev.dalravex.chibinote

import android.util.Base64
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/** Passphrase-based per-note encryption: PBKDF2 (120k iterations) + AES-GCM. */
object NoteCrypto {
    private const val ITER = 120_000
    const val PREFIX = "CNENC1:"

    fun isEncrypted(content: String) = content.startsWith(PREFIX)

    fun key(pw: String, salt: ByteArray): SecretKeySpec {
        val spec = PBEKeySpec(pw.toCharArray(), salt, ITER, 256)
        val f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        val encoded = f.generateSecret(spec).encoded
        // Wipes the spec's copy of the password once the derived key bytes are extracted.
        spec.clearPassword()
        return SecretKeySpec(encoded, "AES")
    }

    fun encrypt(plain: String, pw: String): String {
        val rnd = SecureRandom()
        val salt = ByteArray(16).also(rnd::nextBytes)
        val iv = ByteArray(12).also(rnd::nextBytes)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, key(pw, salt), GCMParameterSpec(128, iv))
        val ct = c.doFinal(plain.toByteArray(Charsets.UTF_8))
        return PREFIX + Base64.encodeToString(salt + iv + ct, Base64.NO_WRAP)
    }

    /** Returns plaintext, or null if wrong passphrase / corrupt. */
    fun decrypt(enc: String, pw: String): String? = try {
        // removePrefix leaves input that lacks PREFIX unchanged, so such input is decoded as-is.
        val data = Base64.decode(enc.removePrefix(PREFIX), Base64.NO_WRAP)
        val salt = data.copyOfRange(0, 16)
        val iv = data.copyOfRange(16, 28)
        val ct = data.copyOfRange(28, data.size)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, key(pw, salt), GCMParameterSpec(128, iv))
        // A wrong passphrase or altered bytes fail the GCM tag check in doFinal. The exception is
        // caught and decrypt returns null instead of garbage text.
        String(c.doFinal(ct), Charsets.UTF_8)
    } catch (e: Exception) { null }
}
