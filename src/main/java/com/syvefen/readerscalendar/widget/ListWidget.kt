/*
 * The list widget: a header that opens today, a "+" that opens the editor, and today's and the
 * coming events, which ListWidgetService hands to the list row by row. A tap on a row opens its
 * event: the rows fill the event link into the list's shared template.
 */
package com.syvefen.readerscalendar.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import com.syvefen.readerscalendar.R
import com.syvefen.readerscalendar.data.Occurrence

class ListWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) = update(context, manager, ids)

    companion object {
        @Suppress("DEPRECATION") // Their replacements start at API 31, above the app's least.
        fun update(context: Context, manager: AppWidgetManager, ids: IntArray) {
            for (id in ids) {
                val views = RemoteViews(context.packageName, R.layout.widget_list)
                views.setTextViewText(R.id.widget_header, context.getString(R.string.today_list))
                views.setOnClickPendingIntent(R.id.widget_header,
                    CalendarWidgets.openDay(context, 1, System.currentTimeMillis()))
                views.setOnClickPendingIntent(R.id.widget_plus, CalendarWidgets.openEditor(context, 2))
                // The widget id in the data keeps each widget's adapter its own.
                views.setRemoteAdapter(R.id.widget_list, Intent(context, ListWidgetService::class.java)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                    .setData(android.net.Uri.parse("widget://list/$id")))
                views.setEmptyView(R.id.widget_list, R.id.widget_empty)
                views.setPendingIntentTemplate(R.id.widget_list,
                    CalendarWidgets.open(context, 3, Intent(), mutable = true))
                manager.updateAppWidget(id, views)
            }
        }
    }
}

/** Serves the list widget's rows. */
class ListWidgetService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory = Rows(applicationContext)

    /** The rows, read again each time the list is told its data changed. */
    private class Rows(private val context: Context) : RemoteViewsFactory {
        private var items = emptyList<Occurrence>()

        override fun onCreate() = onDataSetChanged()
        override fun onDataSetChanged() { items = CalendarWidgets.coming(context) }
        override fun onDestroy() {}
        override fun getCount() = items.size
        override fun getViewAt(position: Int): RemoteViews {
            val o = items[position]
            val views = RemoteViews(context.packageName, R.layout.widget_item)
            // The day is named above its first event only.
            val first = position == 0 || items[position - 1].date != o.date
            views.setTextViewText(R.id.item_sub, CalendarWidgets.day(context, o))
            views.setViewVisibility(R.id.item_sub, if (first) View.VISIBLE else View.GONE)
            views.setTextViewText(R.id.item_title, o.title)
            views.setTextViewText(R.id.item_body,
                listOfNotNull(CalendarWidgets.hours(context, o), o.location?.ifBlank { null }).joinToString(" · "))
            views.setOnClickFillInIntent(R.id.item_root, CalendarWidgets.eventLink(o))
            return views
        }
        override fun getLoadingView(): RemoteViews? = null
        override fun getViewTypeCount() = 1
        override fun getItemId(position: Int) = position.toLong()
        override fun hasStableIds() = false
    }
}
