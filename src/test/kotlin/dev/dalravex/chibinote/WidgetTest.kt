/*
 * Tests the home-screen widget: NotesWidget's layout from a shadow AppWidgetManager, and the rows
 * from the RemoteViews factory of NotesWidgetService. Rows are inflated as a launcher would
 * inflate them and placed in a real ListView through a throwaway BaseAdapter, so item clicks fire
 * their fill-in intents. Notes are written through the DAO of AppDb.get, and resetApp drops that
 * singleton after each test.
 */
package dev.dalravex.chibinote

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.*
import android.widget.*
import androidx.test.core.app.ApplicationProvider.getApplicationContext
import kotlinx.coroutines.runBlocking
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private val app = getApplicationContext<android.app.Application>()
    private val dao get() = AppDb.get(app).notes()
    /**
     * A single factory per test instance, built from a service set up by Robolectric with an empty
     * intent.
     */
    private val f = Robolectric.setupService(NotesWidgetService::class.java).onGetViewFactory(Intent())

    @After fun reset() = resetApp()
    /** A row as a launcher's list applies it (fill-in intent kept). */
    private fun row(p: Int, parent: ViewGroup): View = f.getViewAt(p)
        .also { RemoteViews::class.java.getMethod("addFlags", Int::class.java)(it, 2) }.apply(app, parent)
    /**
     * The non-null assertion makes a missing view id fail at once, not as a later null.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id)!!

    @Test fun widgetListsAndOpensNotes() {
        // Nine notes with rising modifiedAt, so the expected first row is n8.
        runBlocking { repeat(9) { dao.upsert(Note(title = "n$it", content = "t$it", modifiedAt = 1000L + it)) } }
        val wm = shadowOf(AppWidgetManager.getInstance(app))
        val v = wm.getViewFor(wm.createWidget(NotesWidget::class.java, R.layout.widget_notes))
        v.findViewById<View>(R.id.w_add)!!.performClick()
        assertTrue(shadowOf(app).nextStartedActivity.getBooleanExtra("new_note", false))
        val list = v.findViewById<ListView>(R.id.w_list)!!
        // The test calls this as a launcher would before it asks for count or rows.
        f.onDataSetChanged()
        list.adapter = object : BaseAdapter() {
            override fun getCount() = f.count
            override fun getItem(p: Int) = null
            override fun getItemId(p: Int) = 0L
            override fun getView(p: Int, c: View?, g: ViewGroup) = row(p, g)
        }
        // Raw sizes without mode bits are UNSPECIFIED measure specs; measure and layout make the
        // ListView create its child rows.
        list.measure(1000, 5000); list.layout(0, 0, 1000, 5000)
        val top = list.getChildAt(0)
        assertEquals(listOf("n8", "t8", shortDate(1008)), listOf(R.id.wi_title, R.id.wi_text, R.id.wi_date).map { top.text(it).text })
        assertNotNull(top.findViewById<ImageView>(R.id.wi_strip)!!.colorFilter)
        list.performItemClick(top, 0, 0)
        // A click on the first row opens the note whose id the factory reports for position 0.
        assertEquals(f.getItemId(0), shadowOf(app).nextStartedActivity.getLongExtra("open_note", -1))
        val id = vmSave(Note(title = "new"))
        f.onDataSetChanged()
        // The new note comes first; the count is 8 although ten notes are stored.
        assertEquals(listOf(id, 8L), listOf(f.getItemId(0), f.count.toLong()))
    }

    /**
     * Both a locked note and a note whose content starts with NoteCrypto.PREFIX show the lock mark
     * on the title and hide the text line.
     */
    @Test fun lockedRowsShowLockNoText() {
        runBlocking {
            dao.upsert(Note(title = "L", content = "secret", locked = true))
            dao.upsert(Note(title = "E", content = NoteCrypto.PREFIX + "xyz"))
        }
        f.onDataSetChanged()
        (0..1).map { row(it, FrameLayout(app)) }.forEach {
            assertTrue(it.text(R.id.wi_title).text.startsWith("🔒 "))
            assertEquals(View.GONE, it.text(R.id.wi_text).visibility)
        }
    }
}
