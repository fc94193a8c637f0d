/*
 * Turns connection exceptions into readable status messages and checks server addresses so that
 * sync runs only over https. SyncClient uses urlRefusal before it connects, and syncErrorText is
 * meant for the exceptions that sync lets through.
 */
package dev.dalravex.chibinote

import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.cert.CertificateException
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException

/**
 * Used for all three TLS failure types in syncErrorText, so a host that fails the handshake or
 * certificate check gets one message.
 */
internal const val MSG_BAD_CERT = "Сертификат сервера не доверенный. Проверьте адрес (нужен https-адрес Tailscale .ts.net)."
internal const val MSG_HTTP_REFUSED = "Синхронизация отключена: адрес сервера должен начинаться с https://. По http:// заметки шли бы открытым текстом."
internal const val MSG_NO_SCHEME = "Адрес сервера должен начинаться с https:// (например https://server.…ts.net)."

/** Понятное сообщение об ошибке соединения. */
internal fun syncErrorText(e: Exception) = when (e) {
    is SSLHandshakeException,
    is SSLPeerUnverifiedException,
    is CertificateException -> MSG_BAD_CERT
    is UnknownHostException -> "Сервер не найден. Проверьте адрес и что Tailscale включён."
    is SocketTimeoutException -> "Сервер не отвечает. Проверьте, что Tailscale включён."
    else -> "Нет связи с сервером (${e.javaClass.simpleName})"
}

/** null, если адрес допустим (https); иначе — отказ. Синхронизация только по https. */
internal fun urlRefusal(url: String): String? {
    val normalized = url.trim().lowercase()
    return when {
        normalized.startsWith("https://") -> null
        // Anything else, including an empty string or a bare host, falls through to MSG_NO_SCHEME.
        normalized.startsWith("http://") -> MSG_HTTP_REFUSED
        else -> MSG_NO_SCHEME
    }
}
