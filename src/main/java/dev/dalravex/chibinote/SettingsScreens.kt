package dev.dalravex.chibinote

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.dalravex.chibinote.upd.UpdateSection
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

private val FONT_SIZES = listOf(14, 16, 18, 20, 24)
private val stamp get() = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())

/** A section caption. */
@Composable
private fun Caption(text: String) =
    Text(text, Modifier.padding(start = 16.dp, top = 16.dp, bottom = 4.dp), color = LocalPal.current.accent, fontSize = 14.sp)

/** One chip per label, [sel] marked; chips are tagged "[tag]_index". */
@Composable
private fun Choice(labels: List<String>, sel: Int, tag: String, pick: (Int) -> Unit) =
    FlowRow(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        labels.forEachIndexed { i, l ->
            FilterChip(i == sel, { pick(i) }, { Text(l) }, Modifier.testTag("${tag}_$i"))
        }
    }

/** A field whose text is hidden until PasswordVisibilityIcon is tapped. */
@Composable
private fun SecretField(value: String, label: String, tag: String, onChange: (String) -> Unit) {
    val show = remember { mutableStateOf(false) }
    OutlinedTextField(value, onChange, Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp).testTag(tag),
        label = { Text(label) }, singleLine = true,
        visualTransformation = if (show.value) VisualTransformation.None else PasswordVisualTransformation(),
        trailingIcon = { IconButton({ show.value = !show.value }, Modifier.testTag("${tag}Eye")) { PasswordVisibilityIcon(show).Content() } })
}

/** Theme, font, sort, view mode, install report, sync server and updates. */
@Composable
fun SettingsScreen(vm: AppVm) {
    val pal = LocalPal.current
    var url by remember { mutableStateOf(vm.prefs.serverUrl) }
    var token by remember { mutableStateOf(vm.prefs.token) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        TopBar("Настройки", { vm.back() })
        Caption("Тема")
        Choice(listOf("Тёмная", "Светлая", "Как в системе"), vm.theme, "theme") { vm.setThemeMode(it) }
        Caption("Размер шрифта заметки")
        Choice(FONT_SIZES.map { "$it" }, FONT_SIZES.indexOf(vm.fontSize), "font") { vm.setFont(FONT_SIZES[it]) }
        Caption("Сортировка")
        Choice(listOf("Изменение", "Создание", "По алфавиту", "По цвету", "Напоминание"), vm.sort.ordinal, "sort") {
            vm.setSortMode(SortMode.entries[it])
        }
        Caption("Вид списка")
        Choice(listOf("Список", "Сетка"), vm.viewMode, "view") { vm.setView(it) }
        Row(Modifier.fillMaxWidth().clickable { vm.setReport(!vm.reportOn) }.padding(16.dp, 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Отправлять отчёт об установке", Modifier.weight(1f), color = pal.text)
            Switch(vm.reportOn, { vm.setReport(it) }, Modifier.testTag("report"))
        }
        HorizontalDivider(color = pal.sep)
        Caption("Синхронизация")
        OutlinedTextField(url, { url = it; vm.prefs.serverUrl = it }, Modifier.fillMaxWidth().padding(horizontal = 16.dp).testTag("syncUrl"),
            label = { Text("Адрес сервера") }, singleLine = true)
        SecretField(token, "Токен", "syncToken") { token = it; vm.prefs.token = it }
        Button({ vm.syncNow() }, Modifier.fillMaxWidth().padding(horizontal = 16.dp).testTag("syncNow"), enabled = !vm.syncing) {
            Text(if (vm.syncing) "Синхронизация…" else "Синхронизировать сейчас")
        }
        val last = vm.prefs.lastSync
        Text("Последняя синхронизация: " + if (last == 0L) "никогда" else stamp.format(Date(last)),
            Modifier.padding(16.dp, 4.dp).testTag("lastSync"), color = pal.sub, fontSize = 13.sp)
        HorizontalDivider(color = pal.sep)
        Caption("Обновления")
        UpdateSection(pal.text, pal.sub, pal.accent)
    }
}

/**
 * Sets the master password; empty or mismatching entries are refused, and when one is already set
 * the current password must be given first.
 */
@Composable
fun PasswordScreen(vm: AppVm) {
    val pal = LocalPal.current
    var cur by remember { mutableStateOf("") }
    var pw by remember { mutableStateOf("") }
    var again by remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        TopBar("Пароль", { vm.back() })
        Text(if (vm.hasPassword) "Пароль задан. Чтобы сменить его, введите текущий." else "Пароль открывает скрытые заметки.",
            Modifier.padding(16.dp), color = pal.sub)
        if (vm.hasPassword) SecretField(cur, "Текущий пароль", "pwCurrent") { cur = it }
        SecretField(pw, "Новый пароль", "pwNew") { pw = it }
        SecretField(again, "Повторите пароль", "pwAgain") { again = it }
        Button({
            vm.message = when {
                vm.hasPassword && !vm.checkPassword(cur) -> "Неверный текущий пароль"
                pw.isEmpty() -> "Введите пароль"
                pw != again -> "Пароли не совпадают"
                else -> { vm.setPassword(pw); cur = ""; pw = ""; again = ""; "Пароль сохранён" }
            }
        }, Modifier.fillMaxWidth().padding(16.dp).testTag("pwSave")) { Text("Сохранить") }
    }
}

/** Writes a JSON backup, lists the backups (name, date) and restores a chosen one. */
@Composable
fun BackupScreen(vm: AppVm) {
    val pal = LocalPal.current
    val scope = rememberCoroutineScope()
    var files by remember { mutableStateOf(vm.backups()) }
    Column(Modifier.fillMaxSize()) {
        TopBar("Резервная копия", { vm.back() })
        Button({ scope.launch { vm.makeBackup().join(); files = vm.backups() } },
            Modifier.fillMaxWidth().padding(16.dp).testTag("backupMake")) { Text("Создать резервную копию") }
        Text("Папка: ${vm.backupDir.path}", Modifier.padding(horizontal = 16.dp), color = pal.sub, fontSize = 12.sp)
        LazyColumn(Modifier.weight(1f)) {
            if (files.isEmpty()) item { Text("Копий пока нет", Modifier.padding(16.dp), color = pal.sub) }
            itemsIndexed(files, key = { _, f -> f.name }) { i, f ->
                Row(Modifier.fillMaxWidth().padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(f.name, color = pal.text, fontSize = 15.sp)
                        Text(stamp.format(Date(f.lastModified())), color = pal.sub, fontSize = 12.sp)
                    }
                    TextButton({ vm.restoreBackup(f) }, Modifier.testTag("backupRestore_$i")) { Text("Восстановить") }
                }
                HorizontalDivider(color = pal.sep)
            }
        }
    }
}
