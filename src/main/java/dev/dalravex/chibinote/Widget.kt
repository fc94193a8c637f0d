package dev.dalravex.chibinote

const val WIDGET_COUNT = 8

// Виджет содержит только открытый текст: зашифрованная/запароленная → пусто.
fun widgetText(n: Note): String =
    if (n.locked || NoteCrypto.isEncrypted(n.content)) "" else preview(n).replace('\n', ' ')
