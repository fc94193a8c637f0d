package dev.dalravex.chibinote

import android.content.Context
import android.net.*
import android.net.NetworkCapabilities.*
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.*
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.*
import androidx.work.*
import androidx.work.WorkInfo.State.*
import java.net.URL
import org.json.JSONArray
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReportTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val stub = startStub()
    private val default = Telemetry.url

    @Before fun start() = resetApp()
    @After fun tearDown() { stub.first.destroy(); Telemetry.url = default; resetApp() }

    private fun work() = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork(Telemetry.WORK).get()

    /** Robolectric tells a NetworkCallback nothing: play the system's part. */
    private fun waitWork(p: (WorkInfo) -> Boolean): WorkInfo {
        val cm = ctx.getSystemService(ConnectivityManager::class.java)!!
        val caps = Builder().addCapability(NET_CAPABILITY_INTERNET).addCapability(NET_CAPABILITY_VALIDATED)
            .addCapability(NET_CAPABILITY_NOT_VCN_MANAGED).build()
        rule.waitUntil(15000) {
            val n = cm.activeNetwork!!
            shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(n, caps); it.onBlockedStatusChanged(n, false) }
            shadowOf(Looper.getMainLooper()).idle() // startWork runs there
            work().any(p)
        }
        return work().first(p)
    }

    @Test fun consentSendsOneReportADay() {
        Telemetry.url = "${stub.second}/api/install"
        ActivityScenario.launch(MainActivity::class.java).use { sc ->
            rule.onNodeWithTag("consentContinue").performClick()
            val sent = waitWork { it.state == SUCCEEDED }
            sc.moveToState(Lifecycle.State.CREATED); sc.moveToState(Lifecycle.State.RESUMED)
            rule.waitForIdle()
            assertEquals(listOf(sent.id), work().map { it.id })
        }
        val got = JSONArray(URL(Telemetry.url).readText())
        assertEquals(1, got.length())
        val p = Telemetry.payload(ctx)
        p.keys().forEach { assertEquals(p.get(it).toString(), got.getJSONObject(0).get(it).toString()) }
    }

    @Test fun offSendsNothingFailureStaysDue() {
        Telemetry.url = "${stub.second}/missing"
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithTag("consentCheck").performClick()
            rule.onNodeWithTag("consentContinue").performClick()
            assertTrue(work().isEmpty())
        }
        Telemetry.setConsent(ctx, true)
        waitWork { it.state == ENQUEUED && it.runAttemptCount > 0 }
        assertTrue(Telemetry.isDue(ctx))
        Telemetry.setConsent(ctx, false)
        waitWork { it.state == CANCELLED }
    }

    @Test fun isDueDayAndVersionRules() {
        val day = 86_400_000L
        Telemetry.markSent(ctx, 5 * day + 10)
        assertFalse(Telemetry.isDue(ctx, 6 * day - 1))
        assertTrue(Telemetry.isDue(ctx, 6 * day))
        ctx.getSharedPreferences("telemetry", 0).edit().putString("sentVersion", "0.4.8").commit()
        assertTrue(Telemetry.isDue(ctx, 5 * day + 20))
    }
}
