/*
 * Loads occurrences for a span of whole days starting at midnight today in the given zone,
 * skipping the calendars listed as hidden in settings.
 */
package com.syvefen.readerscalendar.ui

import com.syvefen.readerscalendar.App
import com.syvefen.readerscalendar.data.Occurrence
import com.syvefen.readerscalendar.data.Settings
import java.time.LocalDate
import java.time.ZoneId

internal suspend fun loadAgendaOccurrences(
    today: LocalDate,
    zone: ZoneId,
    app: App,
    days: Int,
    settings: Settings,
): List<Occurrence> {
    val from = today.atStartOfDay(zone).toInstant().toEpochMilli()
    // The end bound is the start of the day `days` after today; for example, days = 7 with today a
    // Monday gives the following Monday's midnight.
    val to = today.plusDays(days.toLong()).atStartOfDay(zone).toInstant().toEpochMilli()
    return app.calendars.occurrences(from, to, settings.hiddenCalendars)
}
