/*
 * Turns a month into an epoch-millisecond window in the given zone and asks the calendar source
 * for occurrences, leaving out hidden calendars.
 */
package com.syvefen.readerscalendar.ui

import androidx.compose.runtime.State

import com.syvefen.readerscalendar.App
import com.syvefen.readerscalendar.data.Occurrence
import com.syvefen.readerscalendar.data.Settings

import java.time.YearMonth
import java.time.ZoneId

/** Occurrences for the month plus a week of bleed into each neighbour. */
private suspend fun occurrencesLoader(
    month: YearMonth,
    zone: ZoneId,
    app: App,
    settings: State<Settings>,
): List<Occurrence> {
    val from = month.atDay(1).minusDays(7).atStartOfDay(zone).toInstant().toEpochMilli()
    // For February 2024 the window runs from Jan 25 00:00 to Mar 8 00:00, so the seven days after
    // month end are covered in full.
    val to = month.atEndOfMonth().plusDays(8).atStartOfDay(zone).toInstant().toEpochMilli()
    return app.calendars.occurrences(from, to, settings.value.hiddenCalendars)
}
