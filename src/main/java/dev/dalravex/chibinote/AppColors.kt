package dev.dalravex.chibinote

import androidx.compose.ui.graphics.Color

object AppColors {
    val dialogDark = Color(0xFF2B2B2B) // тёмный фон диалогов
}
