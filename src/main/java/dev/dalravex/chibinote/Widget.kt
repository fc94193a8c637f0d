package dev.dalravex.chibinote

import java.text.DateFormat
import java.util.Date

const val WIDGET_COUNT = 8

// Виджет содержит только открытый текст: зашифрованная/запароленная → пусто.
fun widgetText(n: Note): String =
    if (n.locked || NoteCrypto.isEncrypted(n.content)) "" else preview(n).replace('\n', ' ')

/** A row's date: the locale's short date. */
fun shortDate(ms: Long): String = DateFormat.getDateInstance(DateFormat.SHORT).format(Date(ms))
