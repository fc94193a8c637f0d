package dev.dalravex.chibinote

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Alarm
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.FilterAltOff
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.ViewAgenda
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The notes tab: active notes (not calendar-only) through the colour and folder filters, sorted by
 * vm.sort, as a list or a 2-column grid. Long press selects; a selection swaps the bar for bulk actions.
 */
@Composable
fun NotesScreen(vm: AppVm) {
    val ctx = LocalContext.current
    val all by vm.active.collectAsState()
    val folders by vm.folders.collectAsState()
    val notes = sortNotes(all.filter {
        !it.calendarOnly && (vm.colorFilter == 0 || it.color == vm.colorFilter) &&
            (vm.folderFilter == null || it.folderId == vm.folderFilter)
    }, vm.sort)
    val sel = all.filter { it.id in vm.selected }
    val more = remember { mutableStateOf(false) }
    val folderDlg = remember { mutableStateOf(false) }
    var colorDlg by remember { mutableStateOf(false) }
    var remDlg by remember { mutableStateOf(false) }
    BackHandler(sel.isNotEmpty()) { vm.selected.clear() }
    Column(Modifier.fillMaxSize()) {
        if (sel.isEmpty()) TopBar(folders.firstOrNull { it.id == vm.folderFilter }?.name ?: "Заметки") {
            if (vm.colorFilter != 0 || vm.folderFilter != null)
                BarIcon(Icons.Default.FilterAltOff, "Сбросить фильтр") { vm.colorFilter = 0; vm.folderFilter = null }
            BarIcon(Icons.Default.Palette, "Фильтр по цвету") { colorDlg = true }
            BarIcon(if (vm.viewMode == 1) Icons.Default.ViewAgenda else Icons.Default.GridView, "Вид") { vm.setView(1 - vm.viewMode) }
        } else TopBar("Выбрано: ${sel.size}", { vm.selected.clear() }) {
            BarIcon(Icons.Default.Delete, "В корзину") { vm.bulkTrash(sel) }
            Box {
                BarIcon(Icons.Default.MoreVert, "Ещё") { more.value = true }
                // The other actions sit in the menu, which keeps the count on one line at 320dp.
                DropdownMenu(more.value, { more.value = false }) {
                    DropdownMenuItem({ Text("В архив") }, { more.value = false; vm.bulkArchive(sel) }, leadingIcon = { Icon(Icons.Default.Archive, null) })
                    DropdownMenuItem({ Text("Цвет") }, { more.value = false; colorDlg = true }, leadingIcon = { Icon(Icons.Default.Palette, null) })
                    DropdownMenuItem({ Text("Напоминание") }, { more.value = false; remDlg = true }, leadingIcon = { Icon(Icons.Default.Alarm, null) })
                    with(SelectionMenuContent(vm, sel, ctx, more, folderDlg)) { Content() }
                }
            }
        }
        Box(Modifier.weight(1f)) {
            LazyVerticalGrid(GridCells.Fixed(if (vm.viewMode == 1) 2 else 1), Modifier.fillMaxSize().testTag("notesList")) {
                items(notes) { NoteCard(vm, it, it.id in vm.selected) }
            }
            Row(Modifier.align(Alignment.BottomEnd).padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                FloatingActionButton({ vm.go(Screen.Editor(0, TYPE_CHECKLIST)) }, Modifier.testTag("newChecklist")) { Icon(Icons.Default.Checklist, "Новый список") }
                FloatingActionButton({ vm.go(Screen.Editor(0, TYPE_TEXT)) }, Modifier.testTag("newText")) { Icon(Icons.Default.Add, "Новая заметка") }
            }
        }
        AdBanner(Modifier.fillMaxWidth())
    }
    if (colorDlg) ColorDialog(sel.isEmpty(), { colorDlg = false }) { c ->
        colorDlg = false
        if (sel.isEmpty()) vm.colorFilter = c else vm.bulkColor(sel, c)
    }
    if (remDlg) ReminderDialog(Note(), { remDlg = false }) { remDlg = false; vm.bulkReminder(sel, it) }
    if (folderDlg.value) AlertDialog({ folderDlg.value = false }, confirmButton = {}, title = { Text("Переместить в папку") }, text = {
        Column {
            (listOf<Pair<Long?, String>>(null to "Без папки") + folders.map { it.id to it.name }).forEach { (id, name) ->
                TextButton({ folderDlg.value = false; vm.bulkFolder(sel, id) }) { Text(name) }
            }
        }
    })
}

/** A top-bar icon button in the palette's text colour (or [tint]). */
@Composable
fun BarIcon(icon: ImageVector, label: String, tint: Color = LocalPal.current.text, onClick: () -> Unit) =
    IconButton(onClick) { Icon(icon, label, tint = tint) }

/** A card: colour strip, title, preview and tags; a locked or encrypted note shows only its title and a lock. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun NoteCard(vm: AppVm, n: Note, selected: Boolean) {
    val pal = LocalPal.current
    val dark = LocalDark.current
    val hidden = n.locked || NoteCrypto.isEncrypted(n.content)
    Row(
        Modifier.padding(6.dp).fillMaxWidth().clip(RoundedCornerShape(10.dp))
            .background(if (dark) pal.item else noteColor(n.color).lightBg)
            .then(if (selected) Modifier.border(2.dp, pal.accent, RoundedCornerShape(10.dp)) else Modifier)
            .combinedClickable(
                onClick = { if (vm.selected.isNotEmpty()) vm.toggleSelect(n.id) else vm.go(Screen.Editor(n.id)) },
                onLongClick = { vm.toggleSelect(n.id) },
            ).testTag("noteCard_${n.id}"),
    ) {
        Box(Modifier.width(6.dp).height(if (hidden) 48.dp else 84.dp).background(stripColor(n.color, dark)))
        Column(Modifier.padding(10.dp).weight(1f)) {
            Row {
                Text(n.displayTitle(), Modifier.weight(1f), color = pal.text, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (n.pinned) Icon(Icons.Default.PushPin, "Закреплена", Modifier.size(16.dp), tint = pal.sub)
                if (hidden) Icon(Icons.Default.Lock, "Заблокирована", Modifier.size(16.dp), tint = pal.sub)
            }
            if (!hidden) {
                Text(preview(n), color = pal.sub, fontSize = 14.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
                if (n.tags.isNotBlank()) Text(Tags.show(n.tags), color = pal.accent, fontSize = 12.sp)
            }
        }
    }
}

/** Picks a colour index 1..9; with [all], "Все" picks 0 (no colour filter). */
@Composable
fun ColorDialog(all: Boolean, onDismiss: () -> Unit, onPick: (Int) -> Unit) = AlertDialog(
    onDismiss,
    confirmButton = { if (all) TextButton({ onPick(0) }) { Text("Все") } },
    dismissButton = { TextButton(onDismiss) { Text("Отмена") } },
    title = { Text("Цвет") },
    text = {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            (1..NOTE_COLORS.size).chunked(5).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    row.forEach { i ->
                        Box(Modifier.size(36.dp).clip(CircleShape).background(noteColor(i).header)
                            .clickable { onPick(i) }.testTag("color_$i"))
                    }
                }
            }
        }
    },
)
