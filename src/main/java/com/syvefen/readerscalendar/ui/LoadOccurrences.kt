/*
 * Turns a window around the month, or a week, into epoch milliseconds in the given zone and
 * queries the store, reading the hidden calendars at call time.
 */
package com.syvefen.readerscalendar.ui

import com.syvefen.readerscalendar.App
import com.syvefen.readerscalendar.data.Occurrence
import com.syvefen.readerscalendar.data.Settings
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId

/**
 * Every occurrence in the month view's range, leaving out hidden calendars.
 */
suspend fun loadOccurrences(
    app: App,
    month: YearMonth,
    zone: ZoneId,
    settings: Settings
): List<Occurrence> {
    // From a week before the month's first day through a week after its last day.
    val from = month.atDay(1).minusDays(7).atStartOfDay(zone).toInstant().toEpochMilli()
    // Midnight at the start of the eighth day past month end covers all seven following days; a
    // month ending on the 30th gives midnight on the 8th of the next month.
    val to = month.atEndOfMonth().plusDays(8).atStartOfDay(zone).toInstant().toEpochMilli()
    return app.calendars.occurrences(from, to, settings.hiddenCalendars)
}

/**
 * Every occurrence in the seven days from [start], leaving out hidden calendars.
 */
suspend fun loadOccurrences(
    app: App,
    start: LocalDate,
    zone: ZoneId,
    settings: Settings
): List<Occurrence> {
    val from = start.atStartOfDay(zone).toInstant().toEpochMilli()
    val to = start.plusDays(7).atStartOfDay(zone).toInstant().toEpochMilli()
    return app.calendars.occurrences(from, to, settings.hiddenCalendars)
}
