/*
 * Holds the nine card colours and the dark and light palettes. noteColor turns a 1-based card
 * index into a colour entry, and stripColor uses it to pick a card's strip colour, with two
 * exceptions in the dark theme.
 */
package dev.dalravex.chibinote

import androidx.compose.ui.graphics.Color

// Цвета карточек (1..9).
val NOTE_COLORS = listOf(
    NoteColor("Красный", Color(0xFFFFE7E9), Color(0xFFF67580), Color(0xFF6B2020)),
    NoteColor("Оранжевый", Color(0xFFFFEBD7), Color(0xFFFFA854), Color(0xFF9A4A0A)),
    NoteColor("Жёлтый", Color(0xFFFFF8BB), Color(0xFFF5DA66), Color(0xFF807500)),
    NoteColor("Зелёный", Color(0xFFE6F8DB), Color(0xFF96D468), Color(0xFF006400)),
    NoteColor("Синий", Color(0xFFE8E8FF), Color(0xFF84A5FF), Color(0xFF143A6E)),
    NoteColor("Фиолетовый", Color(0xFFF0E0FF), Color(0xFFB487DE), Color(0xFF4D0F7A)),
    NoteColor("Чёрный", Color(0xFFCCCCCC), Color(0xFF333333), Color(0xFF2A2A2A)),
    NoteColor("Серый", Color(0xFFEEEEEE), Color(0xFFCCCCCC), Color(0xFF808080)),
    NoteColor("Белый", Color(0xFFFFFFFF), Color(0xFFF0F0F0), Color(0xFFD8D8D8)),
)

// Цвет полоски карточки: в тёмной теме у жёлтого и чёрного свой цвет,
// иначе — цвет заголовка.
fun stripColor(index: Int, dark: Boolean): Color {
    if (!dark) return noteColor(index).header
    // Only the exact indices 3 and 7 are overridden, so an out-of-range index still gets the
    // clamped header from noteColor.
    return when (index) {
        3 -> Color(0xFFC9A000)   // Жёлтый
        7 -> Color(0xFF555555) // Чёрный
        else -> noteColor(index).header
    }
}

/**
 * The index is 1-based and clamped rather than rejected: 5 gives entry 4 (blue), while 0 or -2
 * give red and 12 gives white.
 */
fun noteColor(i: Int) = NOTE_COLORS[(i - 1).coerceIn(0, NOTE_COLORS.size - 1)]

val DarkPal = Pal(Color(0xFF000000), Color(0xFF262626), Color(0xFF000000), Color(0xFF2E2E2E), Color(0xFFE6E6E6), Color(0xFF9E9E9E), Color(0xFF7FD1C7))
val LightPal = Pal(Color(0xFFF2F2F2), Color.White, Color.White, Color(0xFFDDDDDD), Color(0xFF111111), Color(0xFF777777), Color(0xFF2A9D8F))
