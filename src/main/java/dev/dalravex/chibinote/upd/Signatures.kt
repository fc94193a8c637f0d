package dev.dalravex.chibinote.upd

/** Сравнение подписей по SHA-256 сертификатов. */
object Signatures {
    /** Тот же подписант = те же наборы сертификатов; пустой набор не совпадает ни с чем. */
    fun sameSigner(installed: Set<String>, apk: Set<String>): Boolean =
        installed.isNotEmpty() && installed == apk
}
