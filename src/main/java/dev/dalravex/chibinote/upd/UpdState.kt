/*
 * Update progress and failure states, each carrying the Russian message shown to the user. IDLE
 * has empty text, so nothing is shown.
 */
package dev.dalravex.chibinote.upd

enum class UpdState(val text: String) {
    IDLE(""),
    DOWNLOADING("Скачиваю обновление…"),
    DOWNLOAD_ERROR("Не удалось скачать обновление. Проверьте интернет и попробуйте ещё раз."),
    HASH_BAD("Файл обновления повреждён (контрольная сумма не совпала). Файл удалён."),
    SIGN_BAD("Подпись обновления не совпала с установленным ChibiNote. Файл удалён, ничего не установлено."),
    NEED_PERMISSION("Разрешите ChibiNote устанавливать приложения и нажмите «Обновить» ещё раз."),
    INSTALLING("Открыта установка. Заметки сохранятся."),
}
