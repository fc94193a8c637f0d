package dev.dalravex.chibinote

import androidx.compose.ui.graphics.Color

// ─────────────────────────────────────────────────────────────
//  Палитры тем
// ─────────────────────────────────────────────────────────────
data class Pal(
    val bg: Color, val bar: Color, val item: Color,
    val sep: Color, val text: Color, val sub: Color, val accent: Color,
)
