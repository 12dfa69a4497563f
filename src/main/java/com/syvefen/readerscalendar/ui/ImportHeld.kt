package com.syvefen.readerscalendar.ui

import com.syvefen.readerscalendar.App
import com.syvefen.readerscalendar.data.CalendarInfo
import com.syvefen.readerscalendar.data.EventDetails
import com.syvefen.readerscalendar.data.IcsEvent

/** The calendars already holding the file's events, in order (null where none); empty if the lookup fails. */
suspend fun loadHoldingCalendars(app: App, events: List<IcsEvent>): List<CalendarInfo?> =
    runCatching { app.calendars.holding(events.map { it.details }) }.getOrElse { emptyList() }

/** The calendar already holding [details], if any. */
suspend fun loadHoldingCalendar(app: App, details: EventDetails): CalendarInfo? =
    runCatching { app.calendars.holding(listOf(details)).firstOrNull() }.getOrNull()

/**
 * Adds an imported event to [calendarId] as a new event; one without its own reminder gets
 * [defaultReminder]. Blocking; throws SecurityException without calendar access.
 */
fun importToCalendar(app: App, details: EventDetails, calendarId: Long, defaultReminder: Int?, exdate: String? = null): Long =
    app.calendars.save(
        details.copy(id = 0, calendarId = calendarId, reminderMinutes = details.reminderMinutes ?: defaultReminder), exdate
    )
