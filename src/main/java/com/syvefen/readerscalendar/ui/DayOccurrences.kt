/*
 * Loads the occurrences for one calendar day in a given zone, leaving out calendars hidden in the
 * current settings.
 */
package com.syvefen.readerscalendar.ui

import androidx.compose.runtime.State

import com.syvefen.readerscalendar.App
import com.syvefen.readerscalendar.data.Occurrence
import com.syvefen.readerscalendar.data.Settings

import java.time.LocalDate
import java.time.ZoneId

// keeps occurrences dated on the day, plus all-day ones
private suspend fun loadDayOccurrences(
    app: App,
    date: LocalDate,
    zone: ZoneId,
    settings: State<Settings>
): List<Occurrence> {
    val begin = date.atStartOfDay(zone).toInstant().toEpochMilli()
    // Taking the next day's local start, not adding 24 hours, keeps the window right on days of 23
    // or 25 hours.
    val end = date.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
    // The hidden calendars are read from the settings as they stand at call time.
    return app.calendars.occurrences(begin, end, settings.value.hiddenCalendars)
        .filter { it.date == date || it.allDay }
}
