package dev.dalravex.chibinote

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The start (consent, what's new, intent extras) and the mended joins of AppVm, AppDb and Checklist. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    @After fun reset() = resetApp()

    private fun launch(extras: Intent.() -> Unit = {}): ActivityScenario<MainActivity> =
        ActivityScenario.launch(Intent(app, MainActivity::class.java).apply(extras))

    private fun consentAnswered() = app.getSharedPreferences("telemetry", Context.MODE_PRIVATE).edit().putBoolean("consent", false).commit()

    private fun vmOf(s: ActivityScenario<MainActivity>): AppVm {
        var vm: AppVm? = null
        s.onActivity { vm = ViewModelProvider(it)[AppVm::class.java] }
        return vm!!
    }

    private fun until(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!cond()) { check(System.currentTimeMillis() < end); shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
    }

    @Test fun firstStartAsksConsentThenShowsNotesWithDemo() {
        launch().use { s ->
            rule.onNodeWithTag("consentText").assertExists()
            rule.onNodeWithText("Календарь").assertDoesNotExist()
            rule.onNodeWithTag("consentContinue").performClick()
            rule.onNodeWithText("Календарь").assertExists()
            assertTrue(Telemetry.asked(app) && Telemetry.consent(app))
            val vm = vmOf(s)
            until { vm.active.value.size == 7 }
            assertTrue(vm.active.value.any { it.title == "Список покупок" })
        }
    }

    @Test fun whatsNewShowsOnUpdateOnceUntilOk() {
        consentAnswered()
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).lastUpdateTime += 1000
        launch().use {
            rule.onNodeWithTag("whatsNew").assertExists()
            app.resources.getStringArray(R.array.whats_new_17).forEach { rule.onNodeWithText("• $it").assertExists() }
            rule.onNodeWithTag("whatsNewOk").performClick()
            rule.onNodeWithTag("whatsNew").assertDoesNotExist()
        }
        launch().use { rule.waitForIdle(); rule.onNodeWithTag("whatsNew").assertDoesNotExist() }
        assertEquals(17, WhatsNew.seen(app))
    }

    @Test fun extrasOpenTheirScreen() {
        consentAnswered()
        mapOf("calendar" to Screen.Calendar, "more" to Screen.More, "backup" to Screen.Backup, "trash" to Screen.Trash,
            "settings" to Screen.Settings, "search" to Screen.Search).forEach { (extra, screen) ->
            launch { putExtra("screen", extra) }.use { assertEquals(screen, vmOf(it).top) }
        }
        // Recreated with the kept view model, the activity does not push the extra's editor again.
        launch { putExtra("new_note", true) }.use { assertEquals(listOf(Screen.Notes, Screen.Editor(0, TYPE_TEXT)), vmOf(it.recreate()).stack.toList()) }
        launch { putExtra("open_note", 3L) }.use { assertEquals(Screen.Editor(3), vmOf(it).top) }
    }

    /** A rotation reaches the running activity; the typed note and the screen stack stay. */
    @Test fun rotationKeepsTypedNoteAndStack() {
        consentAnswered()
        val c = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("screen", "trash")).setup()
        val vm = ViewModelProvider(c.get())[AppVm::class.java]
        vm.go(Screen.Editor(0, TYPE_TEXT))
        rule.onNodeWithTag("editTitle").performTextInput("Поворот")
        c.configurationChange(Configuration(c.get().resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        rule.onNodeWithTag("editTitle").assertTextEquals("Поворот")
        c.get().onBackPressedDispatcher.onBackPressed()
        until { runBlocking { AppDb.get(app).notes().all() }.any { it.title == "Поворот" } }
        c.get().onBackPressedDispatcher.onBackPressed()
        assertEquals(listOf(Screen.Notes), vm.stack.toList())
        c.close()
    }

    @Test fun trashRestoreBulkCheckAndSearch() {
        val vm = AppVm(app)
        runBlocking { vm.seedDemoNow() }
        until { vm.active.value.size == 7 }
        val plan = vm.active.value.first { it.title == "План на неделю" }
        assertEquals(listOf(plan.id), runBlocking { vm.search("английский") }.map { it.id })
        vm.moveToTrash(plan)
        until { vm.trash.value.any { it.id == plan.id } && vm.active.value.none { it.id == plan.id } }
        vm.restore(vm.trash.value.first())
        until { vm.trash.value.isEmpty() && vm.active.value.any { it.id == plan.id } }
        val list = vm.active.value.first { it.type == TYPE_CHECKLIST }
        vm.bulkCheck(listOf(list))
        until { vm.active.value.first { it.id == list.id }.let { n -> Checklist.parse(n.content).all { it.checked } } }
    }

    @Test fun version1DatabaseOpensAtVersion3WithItsNotes() {
        SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("chibinote.db").apply { parentFile!!.mkdirs() }, null).use { db ->
            db.execSQL("CREATE TABLE Note (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, uid TEXT NOT NULL, title TEXT NOT NULL, content TEXT NOT NULL, type INTEGER NOT NULL, color INTEGER NOT NULL, folderId INTEGER, pinned INTEGER NOT NULL, locked INTEGER NOT NULL, archived INTEGER NOT NULL, deletedAt INTEGER, createdAt INTEGER NOT NULL, modifiedAt INTEGER NOT NULL, reminderType INTEGER NOT NULL, reminderAt INTEGER, `repeat` INTEGER NOT NULL, icon TEXT NOT NULL, purged INTEGER NOT NULL, dirty INTEGER NOT NULL)")
            db.execSQL("CREATE TABLE folders (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, name TEXT NOT NULL, icon TEXT NOT NULL)")
            db.execSQL("CREATE TABLE history (q TEXT NOT NULL, usedAt INTEGER NOT NULL, PRIMARY KEY(q))")
            db.execSQL("INSERT INTO Note VALUES (1, 'u1', 'Старая', 'текст', 0, 3, NULL, 0, 0, 0, NULL, 1, 2, 0, NULL, 0, '', 0, 0)")
            db.version = 1
        }
        val n = runBlocking { AppDb.get(app).notes().all() }.single()
        assertEquals("Старая" to "", n.title to n.tags)
        assertFalse(n.calendarOnly)
    }

    @Test fun checklistRoundTrips() {
        val items = listOf(CheckItem("Молоко", true), CheckItem("Хлеб", false, 1_700_000_000_000), CheckItem("Сыр", true, 5))
        assertEquals(items, Checklist.parse(Checklist.encode(items)))
        assertEquals("Молоко\nХлеб", Checklist.toText(Checklist.fromText("Молоко\n\nХлеб")))
    }
}
