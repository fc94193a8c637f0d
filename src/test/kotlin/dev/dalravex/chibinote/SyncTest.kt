/*
 * Runs note sync end to end against a local HTTPS server process from stubs/SyncStub.java, which
 * each test instance starts on a free port and kills in tearDown. One install works through AppVm
 * and its Room database. The other is a bare SyncClient over an in-memory database with its own
 * Prefs, so edits travel from A to the server to B and back. A helper pumps the main looper until
 * a sync job ends and then takes the view model's message. The last test checks SyncMerge's rules
 * with no network.
 */
package dev.dalravex.chibinote

import android.app.Application
import android.os.Looper
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import java.net.ConnectException
import kotlinx.coroutines.runBlocking
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** stubs/SyncStub.java on a free port: the process and its URL. */
fun startStub() = ProcessBuilder("java", "-Dport=0", "-Dtoken=tok", "stubs/SyncStub.java").redirectErrorStream(true).start()
    .let { it to "https://localhost:" + it.inputStream.bufferedReader().readLine().substringAfter("on ") }

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * JUnit builds a new SyncTest for each test method, so each test gets its own server; the
     * URL's port is the text after "on " in the first line the process prints.
     */
    private val stub = startStub()
    private val url = stub.second

    /**
     * resetApp clears statics so the next test's AppVm does not run on this test's Application.
     */
    @After fun tearDown() { stub.first.destroy(); resetApp() }

    /**
     * Each turn idles the main looper so that work posted to it can finish; there is no timeout,
     * so a job that never completes hangs the test.
     */
    private fun until(done: () -> Boolean) { while (!done()) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) } }
    /**
     * The message is cleared after reading, so each call returns only the outcome of its own sync.
     */
    private fun AppVm.run(): String? { val j = syncNow(); until { j.isCompleted }; return message.also { message = null } }

    @Test fun syncNowPushesSecondInstallPulls() = runBlocking<Unit> {
        val vm = AppVm(app)
        val a = vm.db.notes()
        val milk = Note(title = "Молоко").also { a.upsert(it) }
        val pin = Note(title = "ПИН", content = "1234", locked = true).also { a.upsert(it) }
        vm.prefs.serverUrl = url; vm.prefs.token = "tok"
        // The server starts empty, so both local notes go out and nothing comes back.
        assertEquals("Готово: отправлено 2, получено 0", vm.run())

        // B shares nothing with A but the server: a separate in-memory database and Prefs named
        // "other".
        val dbB = Room.inMemoryDatabaseBuilder(app, AppDb::class.java).build()
        val b = SyncClient(dbB, Prefs(app, "other").apply { serverUrl = url; token = "tok" })
        assertEquals("Готово: отправлено 0, получено 2", b.sync())
        val dB = dbB.notes()
        val got = dB.all().associateBy { it.uid }
        assertEquals("Молоко", got[milk.uid]!!.title)
        assertTrue(got[pin.uid]!!.run { purged && title + content == "" }) // only its stub

        // B's newer edits: the plain one wins on A, the locked one never.
        dB.upsert(got[milk.uid]!!.copy(title = "Хлеб", modifiedAt = milk.modifiedAt + 1, dirty = true))
        // Both copies carry a later modifiedAt and the dirty flag, so B pushes both; A reports a
        // single received change and keeps the locked note's content.
        dB.upsert(got[pin.uid]!!.copy(title = "чужое", modifiedAt = pin.modifiedAt + 1, dirty = true))
        b.sync()
        assertEquals("Готово: отправлено 0, получено 1", vm.run())
        assertEquals("Хлеб", a.byUid(milk.uid)!!.title)
        assertEquals("1234", a.byUid(pin.uid)!!.content)

        // A save syncs silently.
        val s = vm.save(a.byUid(milk.uid)!!.copy(title = "Сыр"))
        // The save starts a sync by itself, so the test waits for both the save job and the
        // syncing flag; a null message shows that this sync reports nothing.
        until { s.isCompleted && !vm.syncing }
        assertNull(vm.message)
        b.sync()
        assertEquals("Сыр", dB.byUid(milk.uid)!!.title)
    }

    /**
     * Three failures in a row: a plain-http URL, a wrong token that the server answers with 401,
     * and a server killed and awaited so the connection is refused. The note stays dirty
     * throughout.
     */
    @Test fun refusalsAndErrors() = runBlocking<Unit> {
        val vm = AppVm(app)
        vm.db.notes().upsert(Note(title = "x"))
        vm.prefs.token = "tok"
        vm.prefs.serverUrl = url.replace("https:", "http:")
        assertEquals(MSG_HTTP_REFUSED, vm.run())
        vm.prefs.serverUrl = url; vm.prefs.token = "wrong"
        assertEquals("Ошибка: неверный токен", vm.run())
        stub.first.destroyForcibly().waitFor(); vm.prefs.token = "tok"
        assertEquals(syncErrorText(ConnectException()), vm.run())
        assertEquals(1, vm.db.notes().dirty().size)
    }

    @Test fun mergeRules() {
        val enc = Note(content = NoteCrypto.encrypt("тайна", "pw"), modifiedAt = 1, dirty = false)
        assertTrue(SyncMerge.outgoing(enc).run { tombstone && title + content == "" })
        val r = SyncMerge.toSync(Note(modifiedAt = 2000))
        // An encrypted local note is never overwritten by the remote record, and neither is a
        // clean local note that is newer (3000 against 2000).
        assertFalse(SyncMerge.remoteWins(enc, r))
        assertFalse(SyncMerge.remoteWins(Note(modifiedAt = 3000, dirty = false), r))
    }
}
