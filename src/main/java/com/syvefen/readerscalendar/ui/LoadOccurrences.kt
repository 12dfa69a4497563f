/*
 * Turns a window around the month into epoch milliseconds in the given zone and queries the store,
 * reading the hidden calendars at call time.
 */
package com.syvefen.readerscalendar.ui

import androidx.compose.runtime.State
import com.syvefen.readerscalendar.App
import com.syvefen.readerscalendar.data.Occurrence
import com.syvefen.readerscalendar.data.Settings
import java.time.YearMonth
import java.time.ZoneId

/**
 * Every occurrence in the month view's range, leaving out hidden calendars.
 */
private suspend fun loadOccurrences(
    app: App,
    month: YearMonth,
    zone: ZoneId,
    settingsState: State<Settings>
): List<Occurrence> {
    // From a week before the month's first day through a week after its last day.
    val from = month.atDay(1).minusDays(7).atStartOfDay(zone).toInstant().toEpochMilli()
    // Midnight at the start of the eighth day past month end covers all seven following days; a
    // month ending on the 30th gives midnight on the 8th of the next month.
    val to = month.atEndOfMonth().plusDays(8).atStartOfDay(zone).toInstant().toEpochMilli()
    return app.calendars.occurrences(from, to, settingsState.value.hiddenCalendars)
}
