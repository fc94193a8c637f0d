package dev.dalravex.chibinote.upd

/** Сравнение версий по versionCode. */
object Versions {
    /** Новее только строго больший код: та же версия — не обновление. */
    fun isNewer(code: Int, current: Int): Boolean = code > current
}
