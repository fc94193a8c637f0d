/*
 * Home-screen widget provider. For each widget it builds RemoteViews with a list fed by
 * NotesWidgetService, an empty view, and three PendingIntents into MainActivity. These cover the
 * add button with the new_note extra, the header, and a row template. After all widgets are
 * updated, onUpdate makes the list reload its data. refresh only triggers that reload for every
 * placed widget and does not rebuild any views.
 */
package dev.dalravex.chibinote

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.RemoteViews

class NotesWidget : AppWidgetProvider() {

    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
        for (id in ids) {
            // Each widget gets its own view tree. Intent equality ignores extras, so the service
            // intent's data is set to its own URI form. This keeps intents for different widget
            // ids from being treated as the same.
            val v = RemoteViews(ctx.packageName, R.layout.widget_notes)
            // Bind list to the RemoteViewsService row factory.
            v.setRemoteAdapter(
                R.id.w_list,
                Intent(ctx, NotesWidgetService::class.java)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                    .also { it.data = Uri.parse(it.toUri(Intent.URI_INTENT_SCHEME)) }
            )
            // w_empty shows while the adapter has no rows. Request codes 1, 2 and 3 keep the three
            // PendingIntents separate. The row template is mutable so that each row's fill-in
            // intent can be merged into it.
            v.setEmptyView(R.id.w_list, R.id.w_empty)
            // "+" button → open the app straight into the add-note flow.
            v.setOnClickPendingIntent(R.id.w_add, PendingIntent.getActivity(ctx, 1,
                Intent(ctx, MainActivity::class.java).putExtra("new_note", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
            // Header tap → open app.
            v.setOnClickPendingIntent(R.id.w_title, PendingIntent.getActivity(ctx, 2,
                Intent(ctx, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
            // Tapping a row opens the app (template + fill-in intent).
            v.setPendingIntentTemplate(R.id.w_list, PendingIntent.getActivity(ctx, 3,
                Intent(ctx, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK),
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
            mgr.updateAppWidget(id, v)
        }
        mgr.notifyAppWidgetViewDataChanged(ids, R.id.w_list)
    }

    companion object {
        /** Call whenever notes change so the widget's data re-queries. */
        fun refresh(ctx: Context) {
            // getInstance returns null on devices without widget support, in which case refresh
            // does nothing.
            val mgr = AppWidgetManager.getInstance(ctx) ?: return
            val ids = mgr.getAppWidgetIds(ComponentName(ctx, NotesWidget::class.java))
            // Only the list data is re-queried. Layouts and click intents stay as onUpdate last
            // set them.
            if (ids.isNotEmpty()) mgr.notifyAppWidgetViewDataChanged(ids, R.id.w_list)
        }
    }
}
