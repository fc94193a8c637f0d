/*
 * Draws the visibility icon for a password field from a shared boolean state: the crossed-out eye
 * while the state is true, the open eye while it is false.
 */
package dev.dalravex.chibinote

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class PasswordVisibilityIcon(private val showTokState: MutableState<Boolean>) {
    @Composable
    fun Content() {
        Icon(
            if (showTokState.value) Icons.Default.VisibilityOff else Icons.Default.Visibility,
            null,
        )
    }
}
