/*
 * Builds the overflow menu items for a set of selected notes, each bound to a bulk action on the
 * view model. Every item goes through selectionMenuAction, which first closes the menu by setting
 * moreState to false and then runs the action. Click lambdas are wrapped in remember, keyed on the
 * values they capture, so they are rebuilt only when those values change. The lock item's label
 * and effect depend on whether every selected note is already locked.
 */
package dev.dalravex.chibinote

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckBox
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.LibraryAdd
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.vector.ImageVector

class SelectionMenuContent(
    private val vm: AppVm,
    private val sel: List<Note>,
    private val ctx: Context,
    private val moreState: MutableState<Boolean>,
    private val folderDlgState: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.Content() {
        selectionMenuAction(moreState, "Отметить", Icons.Default.CheckBox, remember(vm, sel) { { vm.bulkCheck(sel) } })
        selectionMenuAction(moreState, "Дублировать", Icons.Default.LibraryAdd, remember(vm, sel) { { vm.bulkDuplicate(sel) } })
        selectionMenuAction(moreState, "Отправить", Icons.Default.Send, remember(sel, ctx, vm) {
            {
                // Locked or encrypted notes are shared by title only.
                val text = sel.joinToString("\n\n———\n\n") { n ->
                    val t = n.displayTitle()
                    // A note counts as protected if it is flagged locked or its content is
                    // recognised as encrypted, and then a fixed marker line replaces the preview
                    // text.
                    val body = if (n.locked || NoteCrypto.isEncrypted(n.content)) "\n\uD83D\uDD12" else "\n" + preview(n)
                    t + body
                }
                ctx.startActivity(
                    Intent.createChooser(
                        Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text),
                        "Отправить",
                    ),
                )
                // The selection is cleared right after the chooser is launched, not after the user
                // finishes sharing.
                vm.selected.clear()
            }
        })
        // With a mixed selection allLocked is false, so the item locks every note; an empty
        // selection gives true, so the item reads as unlock.
        val allLocked = sel.all { it.locked }
        selectionMenuAction(
            moreState,
            if (allLocked) "Разблокировать" else "Заблокировать",
            Icons.Default.Lock,
            remember(vm, sel, allLocked) {
                {
                    if (!vm.hasPassword) {
                        vm.message = "Сначала задайте мастер-пароль (Ещё → Пароль)"
                    } else {
                        vm.bulkLock(sel, !allLocked)
                    }
                }
            },
        )
        selectionMenuAction(moreState, "Переместить в папку", Icons.Default.Folder, remember { { folderDlgState.value = true } })
    }

    @Composable
    private fun selectionMenuAction(
        state: MutableState<Boolean>,
        label: String,
        icon: ImageVector,
        onClick: () -> Unit,
    ) {
        DropdownMenuItem(
            text = { Text(label) },
            onClick = {
                state.value = false
                onClick()
            },
            leadingIcon = { Icon(icon, null) },
        )
    }
}
