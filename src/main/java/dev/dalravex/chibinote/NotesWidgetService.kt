/*
 * Builds the rows of a home-screen collection widget from the latest notes. Each data-set change
 * reloads up to WIDGET_COUNT notes into one cached list. getCount, getItemId and getViewAt all
 * read that list, so they stay consistent with each other until the next reload. Tapping a row
 * attaches the note id as an "open_note" extra to the widget's shared click intent.
 */
package dev.dalravex.chibinote

import android.content.Intent
import android.view.View
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import androidx.compose.ui.graphics.toArgb
import kotlinx.coroutines.runBlocking

class NotesWidgetService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory = object : RemoteViewsFactory {
        private var notes: List<Note> = emptyList()

        override fun onCreate() = Unit
        override fun onDestroy() = Unit
        override fun hasStableIds() = true
        override fun getViewTypeCount() = 1
        override fun getLoadingView(): RemoteViews? = null

        override fun onDataSetChanged() {
            // Blocks until the query returns, then replaces the whole list at once, so rows never
            // mix old and new results.
            notes = runBlocking { AppDb.get(applicationContext).notes().latest(WIDGET_COUNT) }
        }

        override fun getCount() = notes.size

        // Real note ids keep hasStableIds truthful. Only an out-of-range position falls back to
        // the position itself.
        override fun getItemId(position: Int): Long = notes.getOrNull(position)?.id ?: position.toLong()

        override fun getViewAt(position: Int): RemoteViews {
            val n = notes.getOrNull(position)
                ?: return RemoteViews(packageName, R.layout.widget_item)
            return RemoteViews(packageName, R.layout.widget_item).apply {
                // The lock shows when the note is flagged as locked or when NoteCrypto recognises
                // its content as encrypted.
                val lock = if (n.locked || NoteCrypto.isEncrypted(n.content)) "🔒 " else ""
                setTextViewText(R.id.wi_title, lock + n.displayTitle())
                val txt = widgetText(n)
                setTextViewText(R.id.wi_text, txt)
                // A blank body is hidden so the row collapses to its title and date.
                setViewVisibility(R.id.wi_text, if (txt.isBlank()) View.GONE else View.VISIBLE)
                setTextViewText(R.id.wi_date, shortDate(n.modifiedAt))
                setInt(R.id.wi_strip, "setColorFilter", stripColor(n.color, true).toArgb())
                // The fill-in intent is merged into the click template set on the widget itself.
                setOnClickFillInIntent(R.id.wi_root, Intent().putExtra("open_note", n.id))
            }
        }
    }
}
