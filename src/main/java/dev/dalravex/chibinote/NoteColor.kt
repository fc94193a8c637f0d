/*
 * Holds one named palette entry with its light background, header and dark Compose colors.
 */
package dev.dalravex.chibinote

import androidx.compose.ui.graphics.Color

data class NoteColor(val name: String, val lightBg: Color, val header: Color, val dark: Color)
