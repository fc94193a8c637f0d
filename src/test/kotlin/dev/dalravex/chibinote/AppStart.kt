package dev.dalravex.chibinote

import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start, not a test: launches MainActivity as the launcher does, with optional intent extras
 * (-Dextras=screen=trash,open_note=3,new_note=true), taps the texts in -Dclick (comma-separated,
 * e.g. Продолжить) as a user would, prints the text of the screen and of any dialog over it, and
 * writes their screenshots to target/screenshots/start*.png.
 * Run: mvn -B test -Dtest=AppStart [-Dextras=...] [-Dclick=...]
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
            .setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        System.getProperty("extras").orEmpty().split(',').filter { '=' in it }.forEach {
            val (k, v) = it.split('=', limit = 2)
            if (v == "true") intent.putExtra(k, true) else v.toLongOrNull()?.let { n -> intent.putExtra(k, n) } ?: intent.putExtra(k, v)
        }
        ActivityScenario.launch<MainActivity>(intent).use {
            rule.waitForIdle()
            System.getProperty("click").orEmpty().split(',').filter { it.isNotBlank() }.forEach {
                rule.onAllNodesWithText(it).onFirst().performClick(); rule.waitForIdle()
            }
            Thread.sleep(500); rule.waitForIdle()
            val roots = rule.onAllNodes(isRoot(), useUnmergedTree = true)
            fun walk(n: SemanticsNode) {
                val c = n.config
                (c.getOrNull(SemanticsProperties.Text).orEmpty() + listOfNotNull(c.getOrNull(SemanticsProperties.EditableText)))
                    .forEach { println(it.text) }
                c.getOrNull(SemanticsProperties.ContentDescription)?.forEach { println("[$it]") }
                n.children.forEach(::walk)
            }
            // The screen, then each dialog over it: its text and a screenshot (start.png, start-1.png, ...).
            roots.fetchSemanticsNodes().forEachIndexed { i, root ->
                println(if (i == 0) "---- screen ----" else "---- dialog ----")
                walk(root)
                val out = File("target/screenshots/start${if (i == 0) "" else "-$i"}.png").apply { parentFile!!.mkdirs() }
                out.outputStream().use { roots[i].captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("---- screenshot: ${out.absolutePath}")
            }
        }
    }
}
