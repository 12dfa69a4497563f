package com.syvefen.readerscalendar.ui

import com.syvefen.readerscalendar.App
import com.syvefen.readerscalendar.data.Settings
import java.time.LocalDate
import java.time.ZoneId

// Keeps occurrences dated on this day, plus all-day ones overlapping it.
suspend fun loadDayOccurrences(
    app: App,
    day: LocalDate,
    zone: ZoneId,
    settings: Settings,
) = app.calendars.occurrences(
        beginMillis = day.atStartOfDay(zone).toInstant().toEpochMilli(),
        endMillis = day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli(),
        hidden = settings.hiddenCalendars,
    ).filter { it.date == day || it.allDay }
