package dev.dalravex.chibinote

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotesEditorTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private lateinit var sc: ActivityScenario<MainActivity>
    private lateinit var vm: AppVm

    /** Starts the app past the consent screen, with the 7 demo notes. */
    private fun launch() {
        ctx.getSharedPreferences("telemetry", 0).edit().putBoolean("consent", false).commit()
        sc = ActivityScenario.launch(MainActivity::class.java)
        sc.onActivity { vm = ViewModelProvider(it)[AppVm::class.java] }
        waitFor { vm.active.value.size == 7 }
    }

    @After fun end() { if (::sc.isInitialized) sc.close(); resetApp() }

    private fun waitFor(f: () -> Boolean) = rule.waitUntil(5000) { shadowOf(Looper.getMainLooper()).idle(); f() }
    private fun notes() = runBlocking { AppDb.get(ctx).notes().all() }
    private fun byTitle(t: String) = notes().first { it.title == t }
    private fun tag(t: String) = rule.onNodeWithTag(t)
    private fun open(id: Long, t: String) {
        tag("noteCard_$id").performClick()
        waitFor { rule.onAllNodesWithTag(t).fetchSemanticsNodes().isNotEmpty() }
    }
    private fun desc(d: String) = rule.onNodeWithContentDescription(d)
    private fun back() = sc.onActivity { it.onBackPressedDispatcher.onBackPressed() }
    private fun card(i: Int) = tag("notesList").onChildAt(i)

    @Test fun listOrdersPinnedFirstAndFilters() {
        launch()
        card(0).assertTextContains("Список покупок", substring = true)
        card(1).assertTextContains("План на неделю", substring = true)
        vm.setSortMode(SortMode.ALPHA)
        card(1).assertTextContains("Встреча с командой", substring = true)
        runBlocking { AppDb.get(ctx).notes().upsert(Note(title = "Событие", color = 5, calendarOnly = true)) }
        waitFor { vm.active.value.size == 8 }
        vm.colorFilter = 5
        tag("notesList").onChildren().assertCountEquals(1)
        card(0).assertTextContains("План на неделю", substring = true)
        vm.colorFilter = 0; vm.folderFilter = 42
        tag("notesList").onChildren().assertCountEquals(0)
    }

    @Test fun writeSaveAndReopenNote() {
        launch()
        tag("newText").performClick()
        tag("editTitle").performTextInput("Покупки")
        tag("editText").performTextInput("хлеб")
        tag("editTags").performTextInput("дом, #срочно")
        desc("Закрепить").performClick()
        desc("Назад").performClick()
        waitFor { notes().any { it.title == "Покупки" } }
        val n = byTitle("Покупки")
        assertEquals(listOf("хлеб", "дом,срочно", true), listOf(n.content, n.tags, n.pinned))
        rule.onNodeWithText("#дом #срочно").assertExists()
        open(n.id, "editText")
        tag("editText").assertTextContains("хлеб").performTextReplacement("молоко")
        back()
        waitFor { byTitle("Покупки").content == "молоко" }
        assertEquals(Screen.Notes, vm.top)
    }

    @Test fun checklistTickDueAndConvert() {
        launch()
        tag("newChecklist").performClick()
        tag("editTitle").performTextInput("Дела")
        tag("addItem").performClick(); tag("item_0").performTextInput("a")
        tag("addItem").performClick(); tag("item_1").performTextInput("b")
        tag("check_0").performClick()
        rule.onAllNodesWithContentDescription("Срок")[1].performClick()
        tag("timeField").performTextReplacement("01.01.2020 10:00")
        tag("timeOk").performClick()
        rule.onNodeWithText("просрочено", substring = true).assertExists()
        back()
        waitFor { notes().any { it.title == "Дела" } }
        val due = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US).parse("01.01.2020 10:00")!!.time
        val n = byTitle("Дела")
        assertEquals("[x] a\n[ ] b\t$due", n.content)
        open(n.id, "item_0")
        desc("Ещё").performClick()
        rule.onNodeWithText("Сделать текстом").performClick()
        tag("editText").assertTextEquals("a\nb")
    }

    @Test fun bulkColourLockAndArchive() {
        launch()
        val (a, b) = vm.active.value.filter { !it.pinned }.take(2).map { it.id }
        tag("noteCard_$a").performTouchInput { longClick() }
        tag("noteCard_$b").performClick()
        rule.onNodeWithText("Выбрано: 2").assertExists()
        desc("Ещё").performClick(); rule.onNodeWithText("Цвет").performClick(); tag("color_7").performClick()
        waitFor { notes().filter { it.id == a || it.id == b }.all { it.color == 7 } && vm.selected.isEmpty() }
        tag("noteCard_$a").performTouchInput { longClick() }
        desc("Ещё").performClick(); rule.onNodeWithText("Заблокировать").performClick()
        assertEquals("Сначала задайте мастер-пароль (Ещё → Пароль)", vm.message)
        vm.setPassword("1")
        desc("Ещё").performClick(); rule.onNodeWithText("Заблокировать").performClick()
        waitFor { notes().first { it.id == a }.locked }
        tag("noteCard_$a").performTouchInput { longClick() }
        tag("noteCard_$b").performClick()
        desc("Ещё").performClick(); rule.onNodeWithText("В архив").performClick()
        waitFor { notes().filter { it.archived }.map { it.id }.toSet() == setOf(a, b) }
    }

    @Test fun lockedNoteNeedsMasterPassword() {
        launch()
        vm.setPassword("секрет")
        val n = byTitle("План на неделю")
        runBlocking { AppDb.get(ctx).notes().upsert(n.copy(locked = true)) }
        waitFor { vm.active.value.any { it.locked } }
        rule.onNodeWithText("Пн — спорт", substring = true).assertDoesNotExist()
        open(n.id, "pwField")
        tag("pwField").performTextInput("нет"); tag("pwOk").performClick()
        rule.onNodeWithText("Неверный пароль").assertExists()
        tag("editText").assertDoesNotExist()
        tag("pwField").performTextReplacement("секрет"); tag("pwOk").performClick()
        tag("editText").assertTextContains("Пн — спорт", substring = true)
        assertTrue(n.id in vm.unlocked)
    }

    @Test fun encryptWithPassphraseAndReopen() {
        launch()
        tag("newText").performClick()
        tag("editTitle").performTextInput("Тайна")
        tag("editText").performTextInput("код 1234")
        desc("Ещё").performClick(); rule.onNodeWithText("Зашифровать").performClick()
        tag("pwField").performTextInput("фраза"); tag("pwOk").performClick()
        waitFor { notes().any { it.title == "Тайна" } }
        back()
        val n = byTitle("Тайна")
        assertEquals("код 1234", NoteCrypto.decrypt(n.content, "фраза"))
        rule.onNodeWithText("код 1234", substring = true).assertDoesNotExist()
        vm.notePw.clear()
        open(n.id, "pwField")
        tag("pwField").performTextInput("не та"); tag("pwOk").performClick()
        rule.onNodeWithText("Неверный пароль заметки").assertExists()
        tag("editText").assertDoesNotExist()
        tag("pwField").performTextReplacement("фраза"); tag("pwOk").performClick()
        tag("editText").performTextReplacement("код 5678")
        back()
        waitFor { NoteCrypto.decrypt(byTitle("Тайна").content, "фраза") == "код 5678" }
    }

    @Test fun sortModesKeepPinnedFirst() {
        val a = Note(id = 1, title = "b", color = 2, createdAt = 1, modifiedAt = 5)
        val b = Note(id = 2, title = "A", color = 1, createdAt = 3, modifiedAt = 4, reminderAt = 9)
        val c = Note(id = 3, type = TYPE_CHECKLIST, content = "[ ] c", color = 1, createdAt = 2, modifiedAt = 6, reminderAt = 3)
        val p = Note(id = 4, title = "z", pinned = true, color = 9, createdAt = 0, modifiedAt = 0)
        val got = SortMode.entries.map { m -> sortNotes(listOf(a, b, c, p), m).map { it.id } }
        assertEquals(listOf(listOf(4L, 3, 1, 2), listOf(4L, 2, 3, 1), listOf(4L, 2, 1, 3), listOf(4L, 3, 2, 1), listOf(4L, 3, 2, 1)), got)
    }
}
