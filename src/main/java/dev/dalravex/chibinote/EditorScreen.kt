package dev.dalravex.chibinote

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Alarm
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Edits one note (or a new one of s.type). A locked note first asks for the master password, an
 * encrypted one for its passphrase; back saves changes, re-encrypted with that passphrase.
 */
@Composable
fun EditorScreen(vm: AppVm, s: Screen.Editor) {
    val pal = LocalPal.current
    // The note as stored (content possibly encrypted), the plain copy being edited, the plain copy as
    // last stored, and the passphrase of an encrypted note.
    var orig by remember { mutableStateOf<Note?>(null) }
    var work by remember { mutableStateOf<Note?>(null) }
    var saved by remember { mutableStateOf<Note?>(null) }
    var pw by remember { mutableStateOf(vm.notePw[s.id]) }
    fun open(x: Note) { work = x; saved = x }
    LaunchedEffect(Unit) {
        val x = (if (s.id == 0L) null else vm.load(s.id)) ?: Note(type = s.type)
        orig = x
        (if (NoteCrypto.isEncrypted(x.content)) pw?.let { NoteCrypto.decrypt(x.content, it) } else x.content)
            ?.let { open(x.copy(content = it)) }
    }
    val o = orig
    val n = work
    if (o == null || n == null || o.locked && o.id !in vm.unlocked) {
        TopBar("Заметка", { vm.back() })
        if (o != null && o.locked && o.id !in vm.unlocked) PwDialog("Мастер-пароль", { vm.back() }) {
            if (vm.checkPassword(it)) vm.unlocked.add(o.id) else vm.message = "Неверный пароль"
        } else if (o != null) PwDialog("Пароль заметки", { vm.back() }) { p ->
            NoteCrypto.decrypt(o.content, p)?.let { vm.notePw[o.id] = p; pw = p; open(o.copy(content = it)) }
                ?: run { vm.message = "Неверный пароль заметки" }
        }
        return
    }
    var tagText by remember { mutableStateOf(Tags.show(n.tags)) }
    var menu by remember { mutableStateOf(false) }
    var dlg by remember { mutableIntStateOf(0) } // 1 цвет, 2 напоминание, 3 шифрование
    var dueFor by remember { mutableStateOf<Int?>(null) }
    fun edit(f: (Note) -> Note) { work = f(work!!) }
    fun enc(x: Note) = pw?.let { x.copy(content = NoteCrypto.encrypt(x.content, it)) } ?: x
    fun leave() { val x = work!!; if (x != saved) vm.save(enc(x)); vm.back() }
    fun encrypt(p: String) {
        pw = p; saved = work
        vm.save(enc(work!!)) { id -> vm.notePw[id] = p; if (s.id == 0L) { edit { it.copy(id = id) }; saved = saved!!.copy(id = id) } }
    }
    BackHandler { leave() }
    val check = n.type == TYPE_CHECKLIST
    val items = if (check) Checklist.parse(n.content) else emptyList()
    fun setItems(l: List<CheckItem>) = edit { it.copy(content = Checklist.encode(l)) }
    fun upd(i: Int, f: (CheckItem) -> CheckItem) = setItems(items.mapIndexed { j, x -> if (j == i) f(x) else x })

    Column(Modifier.fillMaxSize().background(if (LocalDark.current) pal.bg else noteColor(n.color).lightBg)) {
        TopBar("", { leave() }) {
            BarIcon(Icons.Default.PushPin, if (n.pinned) "Открепить" else "Закрепить", if (n.pinned) pal.accent else pal.text) { edit { it.copy(pinned = !it.pinned) } }
            BarIcon(Icons.Default.Palette, "Цвет", stripColor(n.color, LocalDark.current)) { dlg = 1 }
            BarIcon(Icons.Default.Alarm, "Напоминание", if (n.reminderType != REM_NONE) pal.accent else pal.text) { dlg = 2 }
            Box {
                BarIcon(Icons.Default.MoreVert, "Ещё") { menu = true }
                DropdownMenu(menu, { menu = false }) {
                    listOfNotNull<Pair<String, () -> Unit>>(
                        (if (check) "Сделать текстом" else "Сделать списком") to {
                            edit {
                                if (check) it.copy(type = TYPE_TEXT, content = Checklist.toText(it.content))
                                else it.copy(type = TYPE_CHECKLIST, content = Checklist.fromText(it.content))
                            }
                        },
                        if (pw == null) "Зашифровать" to { dlg = 3 } else null,
                        "Дублировать" to { vm.duplicate(enc(n)); vm.message = "Копия создана" },
                        "В архив" to { vm.save(enc(n.copy(archived = true))); vm.back() },
                        "В корзину" to { vm.moveToTrash(enc(n)); vm.back() },
                    ).forEach { (label, f) -> DropdownMenuItem({ Text(label) }, { menu = false; f() }) }
                }
            }
        }
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 8.dp)) {
            val fs = vm.fontSize.sp
            Field(n.title, "Заголовок", "editTitle", fs * 1.25f) { t -> edit { it.copy(title = t) } }
            Field(tagText, "Теги", "editTags", 14.sp) { t -> tagText = t; edit { it.copy(tags = Tags.encode(Tags.parse(t))) } }
            if (!check) Field(n.content, "Текст", "editText", fs) { t -> edit { it.copy(content = t) } }
            else {
                items.forEachIndexed { i, it ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(it.checked, { c -> upd(i) { x -> x.copy(checked = c) } }, Modifier.testTag("check_$i"))
                        Column(Modifier.weight(1f)) {
                            Field(it.text, "Пункт", "item_$i", fs) { t -> upd(i) { x -> x.copy(text = t) } }
                            it.due?.let { d ->
                                Text(fmtTime(d) + if (it.overdue()) " — просрочено" else "", Modifier.padding(start = 16.dp),
                                    color = if (it.overdue()) Color.Red else pal.sub, fontSize = 12.sp)
                            }
                        }
                        IconButton({ dueFor = i }) { Icon(Icons.Default.Alarm, "Срок", tint = pal.sub) }
                        IconButton({ setItems(items.filterIndexed { j, _ -> j != i }) }) { Icon(Icons.Default.Close, "Удалить пункт", tint = pal.sub) }
                    }
                }
                TextButton({ setItems(items + CheckItem("", false)) }, Modifier.testTag("addItem")) { Text("+ Пункт") }
            }
        }
    }
    when (dlg) {
        1 -> ColorDialog(false, { dlg = 0 }) { c -> edit { it.copy(color = c) }; dlg = 0 }
        2 -> ReminderDialog(n, { dlg = 0 }) { r -> edit { r }; dlg = 0 }
        3 -> PwDialog("Новый пароль заметки", { dlg = 0 }) { dlg = 0; encrypt(it) }
    }
    dueFor?.let { i ->
        TimeDialog("Срок пункта", items.getOrNull(i)?.due, { dueFor = null }) { d -> upd(i) { it.copy(due = d) }; dueFor = null }
    }
}

@Composable
private fun Field(value: String, hint: String, tag: String, size: TextUnit, onChange: (String) -> Unit) = TextField(
    value, onChange, Modifier.fillMaxWidth().testTag(tag),
    textStyle = TextStyle(fontSize = size, color = LocalPal.current.text),
    placeholder = { Text(hint) },
    colors = TextFieldDefaults.colors(focusedContainerColor = Color.Transparent, unfocusedContainerColor = Color.Transparent),
)

@Composable
private fun PwDialog(title: String, onDismiss: () -> Unit, onOk: (String) -> Unit) {
    var pw by remember { mutableStateOf("") }
    AlertDialog(
        onDismiss,
        confirmButton = { TextButton({ onOk(pw) }, Modifier.testTag("pwOk")) { Text("OK") } },
        dismissButton = { TextButton(onDismiss) { Text("Отмена") } },
        title = { Text(title) },
        text = {
            OutlinedTextField(pw, { pw = it }, Modifier.testTag("pwField"), singleLine = true,
                visualTransformation = PasswordVisualTransformation())
        },
    )
}

private const val DT = "dd.MM.yyyy HH:mm"
private fun fmtTime(ms: Long) = SimpleDateFormat(DT, Locale.US).format(Date(ms))
private fun parseTime(s: String) =
    runCatching { SimpleDateFormat(DT, Locale.US).apply { isLenient = false }.parse(s.trim())!!.time }.getOrNull()
private fun later() = System.currentTimeMillis() + 3_600_000

/** A date-time field ("дд.мм.гггг чч:мм"); "Убрать" gives null. */
@Composable
private fun TimeDialog(title: String, init: Long?, onDismiss: () -> Unit, extra: @Composable () -> Unit = {}, onSet: (Long?) -> Unit) {
    var at by remember { mutableStateOf(fmtTime(init ?: later())) }
    AlertDialog(
        onDismiss,
        confirmButton = { TextButton({ parseTime(at)?.let(onSet) }, Modifier.testTag("timeOk")) { Text("Готово") } },
        dismissButton = { TextButton({ onSet(null) }) { Text("Убрать") } },
        title = { Text(title) },
        text = {
            Column {
                extra()
                OutlinedTextField(at, { at = it }, Modifier.testTag("timeField"), label = { Text("Дата и время") },
                    isError = parseTime(at) == null, singleLine = true)
            }
        },
    )
}

/** Labels of the repeat codes (REPEAT_NONE..REPEAT_YEARLY), by index. */
val REPEATS = listOf("Не повторять", "Каждый день", "Каждую неделю", "Каждый месяц", "Каждый год")

/** Sets [init]'s reminder: type, time, repeat and alarm style; "Убрать" clears it. */
@Composable
fun ReminderDialog(init: Note, onDismiss: () -> Unit, onSet: (Note) -> Unit) {
    var type by remember { mutableIntStateOf(if (init.reminderType == REM_NONE) REM_TIME else init.reminderType) }
    var repeat by remember { mutableIntStateOf(init.repeat.coerceIn(0, REPEATS.size - 1)) }
    var alarm by remember { mutableStateOf(init.alarmStyle == 1) }
    TimeDialog("Напоминание", init.reminderAt, onDismiss, {
        listOf(REM_TIME to "В указанное время", REM_ALLDAY to "На весь день", REM_STATUSBAR to "В строке состояния").forEach { (t, l) ->
            Row(Modifier.clickable { type = t }, verticalAlignment = Alignment.CenterVertically) { RadioButton(type == t, { type = t }); Text(l) }
        }
        TextButton({ repeat = (repeat + 1) % REPEATS.size }) { Text("Повтор: " + REPEATS[repeat]) }
        Row(Modifier.clickable { alarm = !alarm }, verticalAlignment = Alignment.CenterVertically) {
            Checkbox(alarm, { alarm = it }); Text("Как будильник")
        }
    }) { at ->
        onSet(
            if (at == null) init.copy(reminderType = REM_NONE, reminderAt = null, repeat = REPEAT_NONE)
            else init.copy(reminderType = type, reminderAt = at, repeat = repeat, alarmStyle = if (alarm) 1 else 0)
        )
    }
}
