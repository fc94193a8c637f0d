/*
 * Serves as the single ViewModel behind the notes UI: it holds the screen back stack, the display
 * preferences mirrored into Prefs, and selection and unlock state that lasts only for the session.
 * Database queries are exposed as eagerly collected StateFlows, so screens read current lists
 * without collecting flows themselves. Every note edit, including bulk, trash, purge and duplicate
 * actions, ends in save, which stamps the note, marks it dirty, reschedules its reminder,
 * refreshes the widget and starts a quiet sync. The app password check, JSON backup files in app
 * storage and demo data for an empty database also live here.
 */
package dev.dalravex.chibinote

import android.app.Application
import android.util.Base64
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class AppVm(app: Application) : AndroidViewModel(app) {
    val db = AppDb.get(app)
    val prefs = Prefs(app)
    private val dao = db.notes()

    val stack = mutableStateListOf<Screen>(Screen.Notes)
    var extrasHandled = false
    val top get() = stack.last()
    fun go(s: Screen) { stack.add(s) }
    fun tab(s: Screen) { stack.clear(); stack.add(s) }
    /**
     * Returns false when only the root screen is left, so the caller can let the system handle
     * back instead of emptying the stack.
     */
    fun back(): Boolean = if (stack.size > 1) { stack.removeAt(stack.lastIndex); true } else false

    /**
     * A stored ordinal outside the enum range is clamped rather than crashing. With five modes, a
     * stored 7 becomes the last mode.
     */
    var sort by mutableStateOf(SortMode.entries[prefs.sort.coerceIn(0, SortMode.entries.size - 1)])
    fun setSortMode(m: SortMode) { sort = m; prefs.sort = m.ordinal }

    var viewMode by mutableIntStateOf(prefs.viewMode)
    fun setView(v: Int) { viewMode = v; prefs.viewMode = v }

    /**
     * Both calendar values start from the current time, and calMonth is moved to day 1 of this
     * month but keeps the current time of day.
     */
    var calDay by mutableLongStateOf(System.currentTimeMillis())
    var calMonth by mutableLongStateOf(
        Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, 1) }.timeInMillis
    )

    var consentAsked by mutableStateOf(Telemetry.asked(app))
    var reportOn by mutableStateOf(Telemetry.consent(app))
    /**
     * Only finishConsent marks the question as asked, while setReport changes the choice alone.
     */
    fun finishConsent(v: Boolean) { Telemetry.setConsent(getApplication(), v); reportOn = v; consentAsked = true }
    fun setReport(v: Boolean) { Telemetry.setConsent(getApplication(), v); reportOn = v }
    var colorFilter by mutableIntStateOf(0)
    var folderFilter by mutableStateOf<Long?>(null) // id папки или null

    var theme by mutableIntStateOf(prefs.theme)
    fun setThemeMode(t: Int) { theme = t; prefs.theme = t }

    var fontSize by mutableIntStateOf(prefs.fontSize)
    fun setFont(f: Int) { fontSize = f; prefs.fontSize = f }

    var message by mutableStateOf<String?>(null)
    var syncing by mutableStateOf(false)

    val unlocked = mutableStateListOf<Long>()   // разблокированные приватные заметки (сессия)
    val selected = mutableStateListOf<Long>()   // мультивыбор (ids)
    /**
     * Kept only in memory, so unlocked notes and their passwords are forgotten when the ViewModel
     * is cleared.
     */
    val notePw = mutableMapOf<Long, String>()   // пароль каждой разблокированной сессии заметки
    fun toggleSelect(id: Long) { if (selected.contains(id)) selected.remove(id) else selected.add(id) }

    /**
     * Saves run one after another, because each join waits for the previous save, and selection is
     * cleared only after the last one. The bulk* callers set their message when the job is
     * launched, not when it finishes.
     */
    private fun bulk(list: List<Note>, f: (Note) -> Note) = viewModelScope.launch {
        list.forEach { save(f(it)).join() }
        selected.clear()
    }
    fun bulkArchive(l: List<Note>) = bulk(l) { it.copy(archived = true) }.also { message = "В архив: ${l.size}" }
    fun bulkTrash(l: List<Note>) = bulk(l) { it.copy(deletedAt = System.currentTimeMillis()) }.also { message = "В корзину: ${l.size}" }
    fun bulkColor(l: List<Note>, c: Int) = bulk(l) { it.copy(color = c) }
    fun bulkFolder(l: List<Note>, f: Long?) = bulk(l) { it.copy(folderId = f) }
    fun bulkLock(l: List<Note>, lock: Boolean) = bulk(l) { it.copy(locked = lock) }
    fun bulkReminder(l: List<Note>, t: Note) = bulk(l) {
        it.copy(reminderType = t.reminderType, reminderAt = t.reminderAt, repeat = t.repeat, alarmStyle = t.alarmStyle)
    }
    /**
     * Encrypted checklists are skipped because their content is ciphertext, and Checklist.parse
     * cannot read it.
     */
    fun bulkCheck(l: List<Note>) = bulk(l.filter { it.type == TYPE_CHECKLIST && !NoteCrypto.isEncrypted(it.content) }) {
        // Отметить все пункты в каждом незашифрованном чек-листе
        it.copy(content = Checklist.encode(Checklist.parse(it.content).map { i -> i.copy(checked = true) }))
    }
    fun bulkDuplicate(l: List<Note>) = viewModelScope.launch {
        l.forEach { duplicate(it).join() }
        selected.clear(); message = "Копий создано: ${l.size}"
    }

    val active = dao.observeActive(false).st()
    val archived = dao.observeActive(true).st()
    val trash = dao.observeTrash().st()
    val withReminder = dao.observeWithReminder().st()
    val folders = db.folders().observe().st()
    val history = db.history().observe().st()
    /**
     * With Eagerly and an empty initial list, each flow is collected for the whole ViewModel
     * lifetime. Before the first database emission, value is empty, so emptyTrash called that
     * early purges nothing.
     */
    private fun <T> Flow<List<T>>.st() = stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    suspend fun load(id: Long) = dao.byId(id)
    fun save(n: Note, after: (Long) -> Unit = {}) = viewModelScope.launch {
        val toSave = n.copy(modifiedAt = System.currentTimeMillis(), dirty = true)
        // An id of 0 means a new row, and the id returned by upsert is used so that the reminder
        // and the after callback see the real key.
        val newId = if (toSave.id == 0L) dao.upsert(toSave) else { dao.upsert(toSave); toSave.id }
        Reminders.schedule(getApplication(), toSave.copy(id = newId))
        NotesWidget.refresh(getApplication())
        after(newId)
        autoSync()  // сразу после сохранения
    }

    fun widgetRefresh() { NotesWidget.refresh(getApplication()) }
    fun moveToTrash(n: Note) = save(n.copy(deletedAt = System.currentTimeMillis()))
    fun restore(n: Note) = save(n.copy(deletedAt = null))

    /**
     * Purging keeps the row and its uid but blanks the text and the reminder, and because save
     * marks it dirty, the purge is sent on the next sync.
     */
    fun purge(n: Note) = save(
        n.copy(purged = true, title = "", content = "", reminderType = REM_NONE, reminderAt = null)  // вычистить содержимое
    )

    fun emptyTrash() = viewModelScope.launch {
        // Iterates a snapshot of the trash list and waits for each purge before starting the next.
        trash.value.forEach { purge(it).join() }
    }

    /**
     * An id of 0 makes save insert a new row, and a fresh uid keeps sync from treating the copy as
     * the same note, while save resets modifiedAt.
     */
    fun duplicate(n: Note) = save(
        n.copy(id = 0, uid = UUID.randomUUID().toString(),
            createdAt = System.currentTimeMillis())
    )

    // ── папки ─────────────────────────────────────────────────────────
    fun addFolder(name: String) = viewModelScope.launch { db.folders().upsert(Folder(name = name)) }
    fun renameFolder(f: Folder, name: String) = viewModelScope.launch { db.folders().upsert(f.copy(name = name)) }
    fun deleteFolder(f: Folder) = viewModelScope.launch { db.folders().delete(f) }

    // ── история поиска ────────────────────────────────────────────────
    fun addHistory(q: String) = viewModelScope.launch { if (q.isNotBlank()) db.history().add(SearchHistory(q.trim())) }
    fun clearHistory() = viewModelScope.launch { db.history().clear() }
    /**
     * The query is trimmed and leading '#' characters are removed, then wrapped for a LIKE match.
     * For example, "  #work " becomes "%work%".
     */
    suspend fun search(q: String): List<Note> {
        if (q.isBlank()) return emptyList()
        val term = q.trim()
        return dao.search("%" + term.trimStart('#') + "%")
    }

    // ── пароль ─────────────────────────────────────────────────────────
    // NoteCrypto's PBKDF2 with a random salt per password, stored as "salt:hash" in Base64.
    private fun hash(pw: String, salt: ByteArray): String =
        Base64.encodeToString(NoteCrypto.key(pw, salt).encoded, Base64.NO_WRAP)
    // The unsalted form stored before; checkPassword still accepts it once and replaces it.
    private fun hash(pw: String): String =
        MessageDigest.getInstance("SHA-256").digest(("chibinote:$pw").toByteArray())
            .joinToString("") { "%02x".format(it) }

    /**
     * An empty stored hash means no password is set.
     */
    val hasPassword get() = prefs.pwHash.isNotEmpty()
    fun setPassword(pw: String) {
        // Each call makes a new 16-byte salt, so setting the same password twice stores different
        // strings.
        val salt = ByteArray(16).also(SecureRandom()::nextBytes)
        prefs.pwHash = Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + hash(pw, salt)
    }
    fun checkPassword(pw: String): Boolean {
        // NO_WRAP Base64 contains no ':', so a salted record splits into exactly two parts. A
        // legacy hex digest or an empty value splits into one part, and an empty value then fails
        // because hasPassword is false.
        val stored = prefs.pwHash.split(':')
        if (stored.size == 2) return hash(pw, Base64.decode(stored[0], Base64.NO_WRAP)) == stored[1]
        // A legacy match is rewritten right away into the salted form, so the legacy branch
        // succeeds at most once per stored password.
        return (hasPassword && hash(pw) == prefs.pwHash).also { if (it) setPassword(pw) }
    }

    // ── синхронизация (сейчас) ────────────────────────────────────────
    private val client = SyncClient(db, prefs)
    fun syncNow(manual: Boolean = true) = viewModelScope.launch {
        // The check and the set of syncing run on the main thread with no suspension between them.
        // A sync requested while another is running is therefore dropped, not queued.
        if (syncing) return@launch
        if (!prefs.syncConfigured) {
            if (manual) message = "Укажите адрес сервера и токен в Настройках"
            return@launch
        }
        syncing = true
        // Any exception from the network call is turned into a message text instead of escaping
        // the coroutine, and syncing is reset on both paths.
        val report = try { withContext(Dispatchers.IO) { client.sync() } } catch (e: Exception) { syncErrorText(e) }
        syncing = false
        if (manual) message = report  // фоновые синхронизации — тихие
    }

    // Тихая синхронизация вызывается автоматически после любой правки.
    private fun autoSync() { if (prefs.syncConfigured) syncNow(false) }

    // ── бэкап (файлы в хранилище телефона) ────────────────────────────
    val backupDir: File
        get() {
            // Falls back to internal files when external app storage is unavailable, and mkdirs
            // runs on every access so the folder always exists before use.
            val base = getApplication<Application>().getExternalFilesDir(null)
                ?: getApplication<Application>().filesDir
            return File(base, "backups").apply { mkdirs() }
        }

    /**
     * A null listing, such as from an unreadable folder, gives an empty list. Backups are returned
     * newest first.
     */
    fun backups(): List<File> = backupDir.listFiles()?.filter { it.name.endsWith(".json") }
        ?.sortedByDescending { it.lastModified() } ?: emptyList()

    fun makeBackup() = viewModelScope.launch(Dispatchers.IO) {
        val arr = JSONArray()
        // Purged notes are left out, so restoring a backup cannot bring back content that was
        // wiped.
        dao.all().filter { !it.purged }.forEach { arr.put(SyncMerge.toJson(SyncMerge.toSync(it))) }
        // Locale.US keeps the timestamp in ASCII digits, giving names of the form
        // chibinote_yyyyMMdd_HHmmss.json.
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val f = File(backupDir, "chibinote_$stamp.json")
        f.writeText(JSONObject().put("app", "ChibiNote").put("version", 1).put("notes", arr).toString(1))
        message = "Резервная копия создана: ${f.name}"
    }

    fun restoreBackup(f: File) = viewModelScope.launch(Dispatchers.IO) {
        var n = 0
        // A truncated or malformed file is reported instead of crashing the app.
        try {
            val arr = JSONObject(f.readText()).getJSONArray("notes")
            for (i in 0 until arr.length()) {
                val remote = SyncMerge.fromJson(arr.getJSONObject(i))
                val local = dao.byUid(remote.uid)
                // A backup note is written only when no local note has its uid, or the local copy
                // is older. It is marked dirty so the next sync uploads it.
                if (local == null || local.modifiedAt < remote.updatedAt) {
                    dao.upsert(SyncMerge.applyRemote(local, remote).copy(dirty = true))
                    n++
                }
            }
        } catch (e: JSONException) {
            // Notes written before the parse error are kept, and n reports how many there were.
            message = "Не удалось прочитать резервную копию ${f.name} (восстановлено заметок: $n)"
            return@launch
        }
        message = "Восстановлено заметок: $n"
    }

    // демо-данные, если заметок ещё нет
    fun seedDemo() = viewModelScope.launch { seedDemoNow() }
    suspend fun seedDemoNow() {
        // dao.all includes archived, trashed and purged rows, so any existing row blocks seeding.
        if (dao.all().isNotEmpty()) return  // уже есть данные
        val now = System.currentTimeMillis()
        val day = 86_400_000L
        val samples = listOf(
            Note(type = TYPE_CHECKLIST, color = 4, pinned = true, title = "Список покупок",
                content = "[x] Молоко\n[x] Хлеб\n[ ] Яблоки\n[ ] Кофе в зёрнах\n[ ] Сыр"),
            Note(type = TYPE_TEXT, color = 5, title = "План на неделю",
                content = "Пн — спорт, Ср — английский, Пт — кино с друзьями"),
            Note(type = TYPE_TEXT, color = 1, title = "Встреча с командой",
                content = "Обсудить запуск сайта, раздать задачи",
                reminderType = REM_ALLDAY, reminderAt = now + 2 * day),
            Note(type = TYPE_TEXT, color = 6, title = "Идеи для блога",
                content = "Рецепт пирога, обзор книги, фото с прогулки"),
            Note(type = TYPE_TEXT, color = 3, title = "Книги на осень",
                content = "«Маленький принц», «Три товарища»"),
            Note(type = TYPE_TEXT, color = 2, title = "Идеи для отпуска",
                content = "Горы или море? Посмотреть билеты"),
            Note(type = TYPE_TEXT, color = 8, title = "Подарок другу",
                content = "Настольная игра или наушники", reminderType = REM_TIME, reminderAt = now + 5 * day),
        )
        samples.forEachIndexed { i, n ->
            // разнесём даты по дням: каждая следующая заметка на день старше
            val t = now - i * day
            dao.upsert(n.copy(createdAt = t, modifiedAt = t))
        }
    }
}
