/*
 * The home-screen widgets: ListWidget shows today's and the coming events, LineWidget the next
 * one. Both read the calendar through CalendarStore with the hidden calendars left out, and open
 * the app through the links MainActivity handles: an event link for an event, a time link for
 * the day and ACTION_INSERT for a new event.
 */
package com.syvefen.readerscalendar.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.provider.CalendarContract
import android.text.format.DateFormat
import com.syvefen.readerscalendar.App
import com.syvefen.readerscalendar.MainActivity
import com.syvefen.readerscalendar.R
import com.syvefen.readerscalendar.data.Occurrence
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

object CalendarWidgets {
    /** How many days ahead the widgets look, as the agenda does at first. */
    private const val DAYS = 60L

    /** Redraws every placed widget of both kinds, and has the lists read their events again. */
    @Suppress("DEPRECATION") // Their replacements start at API 31, above the app's least.
    fun refresh(context: Context) {
        val manager = AppWidgetManager.getInstance(context)
        val lists = manager.getAppWidgetIds(ComponentName(context, ListWidget::class.java))
        ListWidget.update(context, manager, lists)
        manager.notifyAppWidgetViewDataChanged(lists, R.id.widget_list)
        LineWidget.update(context, manager, manager.getAppWidgetIds(ComponentName(context, LineWidget::class.java)))
    }

    /**
     * Today's and the coming occurrences in reading order, the hidden calendars left out; none
     * without calendar access.
     */
    internal fun coming(context: Context): List<Occurrence> {
        val app = context.applicationContext as App
        if (!app.calendars.hasPermission()) return emptyList()
        val today = LocalDate.now().atStartOfDay(ZoneId.systemDefault())
        return app.calendars.occurrences(
            today.toInstant().toEpochMilli(),
            today.plusDays(DAYS).toInstant().toEpochMilli(),
            app.prefs.settings.value.hiddenCalendars,
        )
    }

    /** "All day", or the start and end times in the device's 12- or 24-hour form. */
    internal fun hours(context: Context, o: Occurrence): String {
        if (o.allDay) return context.getString(R.string.all_day)
        val f = DateTimeFormatter.ofPattern(if (DateFormat.is24HourFormat(context)) "HH:mm" else "h:mm a")
        fun at(millis: Long) = Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).format(f)
        return "${at(o.begin)} – ${at(o.end)}"
    }

    /** "Today", or the occurrence's day such as "Tue 4 Mar". */
    internal fun day(context: Context, o: Occurrence): String =
        if (o.date == LocalDate.now()) context.getString(R.string.today_day)
        else o.date.format(DateTimeFormatter.ofPattern("EEE d MMM"))

    /** The event link MainActivity opens the occurrence from, without its activity. */
    internal fun eventLink(o: Occurrence): Intent =
        Intent().setData(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, o.eventId))
            .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, o.begin)

    /** Opens [intent] in MainActivity; [code] keeps the widgets' links apart. */
    internal fun open(context: Context, code: Int, intent: Intent, mutable: Boolean = false): PendingIntent =
        PendingIntent.getActivity(
            context, code,
            intent.setAction(intent.action ?: Intent.ACTION_VIEW).setClass(context, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_UPDATE_CURRENT or
                (if (mutable) PendingIntent.FLAG_MUTABLE else PendingIntent.FLAG_IMMUTABLE),
        )

    /** The day of [millis], through the time link. */
    internal fun openDay(context: Context, code: Int, millis: Long): PendingIntent =
        open(context, code, Intent().setData(
            CalendarContract.CONTENT_URI.buildUpon().appendPath("time").appendPath(millis.toString()).build()))

    /** A new event in the editor. */
    internal fun openEditor(context: Context, code: Int): PendingIntent =
        open(context, code, Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI))
}
