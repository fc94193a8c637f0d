/*
 * Tests self-update and server banners under Robolectric and Compose. MainActivity starts through
 * ActivityScenario, and a process from stubs/UpdateStub.java serves a temp folder over HTTPS on
 * port 443; the tests write version.json, an apk and banner files into that folder. Taps in
 * Settings drive Updater through each UpdState, while the shadow PackageManager supplies the
 * install permission and the signatures. The remaining tests call ServerBanners directly to check
 * selection by day and language and the refusal rules. tearDown stops the process and clears the
 * statics with resetApp.
 */
package dev.dalravex.chibinote.upd

import android.app.Application
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import dev.dalravex.chibinote.MainActivity
import dev.dalravex.chibinote.resetApp
import java.io.File
import java.nio.file.Files
import java.time.LocalDate
import org.junit.After
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    /**
     * Empty rule, because ActivityScenario launches the activity itself.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val dir = Files.createTempDirectory("upd").toFile()
    private var stub: Process? = null

    private fun startStub() {
        stub = ProcessBuilder("java", "stubs/UpdateStub.java", dir.path, "443")
            .redirectErrorStream(true).start()
        // Blocks until the server is listening, so the first request cannot race its startup.
        assertEquals("ready", stub!!.inputStream.bufferedReader().readLine())
    }

    private fun launch(vararg extra: String): ActivityScenario<MainActivity> {
        // Consent is committed synchronously before the launch.
        app.getSharedPreferences("telemetry", 0).edit().putBoolean("consent", false).commit()
        return ActivityScenario.launch(Intent(app, MainActivity::class.java).putExtra("screen", extra.firstOrNull()))
    }

    private fun waitText(t: String) =
        rule.waitUntil(15000) { rule.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** Waits for state set on Dispatchers.Main: runs the main looper meanwhile. */
    private fun waitMain(ok: () -> Boolean) = rule.waitUntil(15000) { shadowOf(Looper.getMainLooper()).idle(); ok() }

    /**
     * Drains every started activity and returns the last one, or null if none started.
     */
    private fun started() = generateSequence { shadowOf(app).nextStartedActivity }.lastOrNull()

    /**
     * SigningInfo is created through Robolectric's shadow and given one signature built from a hex
     * string.
     */
    private fun signing(cert: String) =
        Shadow.newInstanceOf(SigningInfo::class.java).also { shadowOf(it).setSignatures(arrayOf(Signature(cert))) }

    /**
     * Only versionCode and sha256 change between steps; the name and the apk URL stay fixed.
     */
    private fun version(code: Int, sha: String) = File(dir, "version.json").writeText(
        """{"android":{"versionCode":$code,"versionName":"0.5.0","url":"${UpdPolicy.BASE_URL}ChibiNote-0.5.0.apk","sha256":"$sha"}}""")

    @After fun tearDown() {
        stub?.destroy(); stub?.waitFor()
        resetApp()
    }

    /** Check, then update through each verdict, by taps in Settings' UpdateSection. */
    @Test fun checkAndUpdateAgainstStub() {
        // With code 16 the check reports the installed 0.4.9 as the latest version.
        version(16, "0".repeat(64))
        // The file's hash cannot equal the 64 zeros in version.json.
        File(dir, "ChibiNote-0.5.0.apk").writeText("no apk")
        startStub()
        launch("settings")
        ShadowBuild.setFingerprint("test")
        val check = rule.onNodeWithText("Проверить обновления")
        check.performScrollTo().performClick(); waitText("Установлена последняя версия (0.4.9).")

        // Code 18 makes an update available.
        version(18, "0".repeat(64))
        check.performScrollTo().performClick(); waitText("Доступна версия 0.5.0")
        val update = rule.onNodeWithText("Обновить до", substring = true)
        // Without permission to install packages, the update stops at NEED_PERMISSION and opens
        // the unknown-sources settings screen.
        update.performScrollTo().performClick(); waitText(UpdState.NEED_PERMISSION.text)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started()?.action)

        val pm = shadowOf(app.packageManager)
        pm.setCanRequestPackageInstalls(true)
        val apk = File(SelfUpdate.downloadDir(app), "ChibiNote-0.5.0.apk")
        // Once permission is granted, the download runs, its hash does not match the zeros, and
        // the downloaded file is removed.
        update.performScrollTo().performClick(); waitText(UpdState.HASH_BAD.text)
        assertFalse(apk.exists())

        version(18, Hash.sha256(File(dir, "ChibiNote-0.5.0.apk")))
        // The new hash reaches Updater.update on the main looper, so the test waits for it before
        // tapping again.
        check.performScrollTo().performClick(); waitMain { Updater.update?.sha256 != "0".repeat(64) }
        pm.getInternalMutablePackageInfo(app.packageName).signingInfo = signing("0a0b")
        // The installed app is signed with 0a0b. An archive signed with 0c0d ends in SIGN_BAD and
        // is deleted; a matching one reaches INSTALLING, keeps the file and opens one installer
        // session.
        for ((cert, end) in listOf("0c0d" to UpdState.SIGN_BAD, "0a0b" to UpdState.INSTALLING)) {
            pm.setPackageArchiveInfo(apk.path, PackageInfo().apply { packageName = app.packageName; signingInfo = signing(cert) })
            update.performScrollTo().performClick(); waitText(end.text)
            assertEquals(end == UpdState.INSTALLING, apk.exists())
        }
        assertEquals(1, app.packageManager.packageInstaller.allSessions.size)

        // With the server gone, the next check reports that the update server cannot be reached.
        stub!!.destroy(); stub!!.waitFor()
        check.performScrollTo().performClick(); waitText("Нет связи с сервером обновлений")
    }

    /** Updater.start caches the server banners; AdBanner shows and opens them. */
    @Test fun startRefreshesServerBanners() {
        // A bundled webp is served as the banner image.
        File(dir, "b1.webp").writeBytes(app.assets.open("ads/dalravex_bottom_1.webp").readBytes())
        File(dir, "banners.json").writeText("""{"campaigns":[{"id":"c1","from":"2000-01-01","to":"2100-01-01",
            "lang":["ru","en","uk"],"url":"https://partner-a.example/","images":["${UpdPolicy.BASE_URL}b1.webp"],"rotateMs":5000}]}""")
        // An older apk left in the download folder must be deleted when the app starts.
        val leftover = File(SelfUpdate.downloadDir(app).apply { mkdirs() }, "ChibiNote-0.4.0.apk").apply { writeText("x") }
        startStub()
        ShadowBuild.setFingerprint("test")
        launch()
        waitMain { Updater.slots.isNotEmpty() }
        // The cached file holds exactly the bytes that were served.
        assertTrue(Updater.slots.single().file.readBytes().contentEquals(File(dir, "b1.webp").readBytes()))
        assertFalse(leftover.exists())
        rule.onNodeWithTag("adBanner").performClick()
        assertEquals("https://partner-a.example/", started()?.dataString)
    }

    /** Server banners replace the rotated built-ins; the outgoing banner still draws. */
    @Test fun shorterBannerListMidRotation() {
        launch()
        // Advances the Compose clock 25 000 ms (8000 × 3 + 1000) so the built-in banners have
        // rotated.
        rule.mainClock.advanceTimeBy(8000L * 3 + 1000)
        val cache = File(app.filesDir, "srv_banners")
        // The image file exists under its cache name but holds junk; the banner must still exist
        // 100 ms after loadCached.
        File(cache, ServerBanners.cacheName(img)).writeText("x")
        File(cache, "banners.json").writeText("""{"campaigns":[{"id":"c1","from":"2000-01-01","to":"2100-01-01",
            "lang":["ru","en","uk"],"url":"https://partner-a.example/","images":["$img"],"rotateMs":5000}]}""")
        rule.runOnUiThread { Updater.loadCached(app) }
        rule.mainClock.advanceTimeBy(100)
        rule.onNodeWithTag("adBanner").assertExists()
    }

    private fun day(d: String) = LocalDate.parse(d).toEpochDay()
    private fun id(lang: String, d: String) = ServerBanners.parse(json, lang, day(d))?.id
    private val img = UpdPolicy.BASE_URL + "a.webp"
    /**
     * The two campaigns overlap for ru from 20 to 31 December, where the first one listed wins.
     */
    private val json = """{"campaigns":[
        {"id":"ru","from":"2026-12-01","to":"2026-12-31","lang":["ru"],"url":"https://partner-a.example/","images":["$img"],"rotateMs":4000},
        {"id":"all","from":"2026-12-20","to":"2027-01-10","lang":["ru","en"],"images":["${UpdPolicy.BASE_URL}b.png"]}]}"""

    /** First campaign whose UTC days (inclusive) and language list match. */
    @Test fun bannersDayAndLanguage() {
        // The last second of a UTC day still maps to that day.
        assertEquals(day("2026-12-31"), ServerBanners.utcDay(java.time.Instant.parse("2026-12-31T23:59:59Z").toEpochMilli()))
        assertEquals("ru", id("ru", "2026-12-01"))
        assertEquals("ru", id("ru", "2026-12-31"))
        assertEquals("all", id("en", "2026-12-20"))
        // Only the second campaign covers 2027-01-01.
        assertEquals("all", id("ru", "2027-01-01"))
        // Null before the start day, for a language not listed, and after the end day.
        assertNull(ServerBanners.parse(json, "en", day("2026-12-19")))
        assertNull(ServerBanners.parse(json, "uk", day("2026-12-25")))
        assertNull(ServerBanners.parse(json, "ru", day("2027-01-11")))
        // One slot per image, carrying the campaign URL and its rotateMs of 4000.
        assertEquals(listOf(BannerSlot("https://partner-a.example/", img, 4000L)),
            ServerBanners.slots(ServerBanners.parse(json, "ru", day("2026-12-02"))))
        // Images of all campaigns not yet over, any language.
        assertEquals(listOf(img, UpdPolicy.BASE_URL + "b.png"), ServerBanners.allImageUrls(json, day("2026-11-01")))
        // The ru campaign ended on 2026-12-31, so only b.png remains.
        assertEquals(listOf(UpdPolicy.BASE_URL + "b.png"), ServerBanners.allImageUrls(json, day("2027-01-01")))
    }

    /** Refused: non-answers, images UpdPolicy refuses, bad dates; cache names stay safe. */
    @Test fun bannersRefusals() {
        assertFalse(ServerBanners.isAnswer("<html>portal</html>"))
        // A reply counts as an answer only if it has the "campaigns" key.
        assertFalse(ServerBanners.isAnswer("""{"campaign":[]}"""))
        assertTrue(ServerBanners.isAnswer("""{"campaigns":[]}"""))
        // Refused image URLs: the http scheme, another host, a query string, a gif, and a path
        // with "..".
        val bad = listOf("http://updates.example/dl/apps/chibinote/a.webp", "https://evil.example/dl/apps/chibinote/a.webp",
            "$img?x=1", UpdPolicy.BASE_URL + "a.gif", UpdPolicy.BASE_URL + "../a.webp").joinToString("\",\"")
        val j = """{"campaigns":[{"id":"x","from":"2026-12-01","to":"2026-12-31","lang":["ru"],"images":["$bad"]},
            {"id":"y","from":"1.12.2026","to":"2026-12-31","lang":["ru"],"images":["$img"]},
            {"id":"z","from":"2026-12-01","to":"2026-12-31","lang":["ru"],"images":["$bad","$img"],"rotateMs":0}]}"""
        // Campaign x is left with no images and y has a date in the wrong format, so z is chosen
        // with only its good image and its rotateMs of 0 raised to 1000.
        val c = ServerBanners.parse(j, "ru", day("2026-12-10"))!!
        assertEquals("z" to listOf(img), c.id to c.images)
        assertEquals(1000L, c.rotateMs)
        assertEquals(listOf(img), ServerBanners.allImageUrls(j, day("2026-12-10")))
        // Malformed JSON yields null rather than an exception.
        assertNull(ServerBanners.parse("{", "ru", day("2026-12-10")))
        val name = ServerBanners.cacheName(img)
        // Cache names are 32 hex digits plus ".webp" and differ between URLs, so the name takes
        // nothing from the URL's path.
        assertTrue(name.matches(Regex("[0-9a-f]{32}\\.webp")))
        assertNotEquals(name, ServerBanners.cacheName(UpdPolicy.BASE_URL + "b.webp"))
    }
}
