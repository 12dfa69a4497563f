/*
 * The line widget: the next event (still going or to come) with its day, hours and place; a tap
 * opens it. With nothing coming it says so, and a tap opens today.
 */
package com.syvefen.readerscalendar.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.widget.RemoteViews
import com.syvefen.readerscalendar.R

/**
 * Keeps no state of its own: every update reads the calendar again and rebuilds the whole widget.
 */
class LineWidget : AppWidgetProvider() {

    /**
     * The system's update goes through the same companion update that CalendarWidgets.refresh
     * calls.
     */
    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) = update(context, manager, ids)

    companion object {
        fun update(context: Context, manager: AppWidgetManager, ids: IntArray) {
            // With no line widgets placed, the calendar is not read.
            if (ids.isEmpty()) return
            val now = System.currentTimeMillis()
            // coming starts at midnight today, so this skips events that have already ended. An
            // event from 9:00 to 11:00 seen at 10:00 is still the next one.
            val next = CalendarWidgets.coming(context).firstOrNull { it.end > now }
            val views = RemoteViews(context.packageName, R.layout.widget_line)
            views.setTextViewText(R.id.widget_caption, context.getString(R.string.next_event))
            if (next == null) {
                views.setTextViewText(R.id.widget_title, context.getString(R.string.nothing_planned))
                views.setTextViewText(R.id.widget_sub, "")
                views.setTextViewText(R.id.widget_body, "")
                // Request code 4 is used in both branches, apart from the list widget's 1, 2 and
                // 3. FLAG_UPDATE_CURRENT lets the newer link replace the older.
                views.setOnClickPendingIntent(R.id.widget_root, CalendarWidgets.openDay(context, 4, now))
            } else {
                views.setTextViewText(R.id.widget_title, next.title)
                views.setTextViewText(R.id.widget_sub,
                    "${CalendarWidgets.day(context, next)} · ${CalendarWidgets.hours(context, next)}")
                views.setTextViewText(R.id.widget_body, next.location.orEmpty())
                views.setOnClickPendingIntent(R.id.widget_root, CalendarWidgets.open(context, 4, CalendarWidgets.eventLink(next)))
            }
            // One RemoteViews serves every id, so all line widgets show the same event.
            manager.updateAppWidget(ids, views)
        }
    }
}
