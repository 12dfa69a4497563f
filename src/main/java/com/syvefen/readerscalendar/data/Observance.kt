/*
 * Computes when a STANDARD or DAYLIGHT observance takes effect in a given year, from either a
 * fixed start or a monthly nth-weekday rule.
 */
package com.syvefen.readerscalendar.data

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.temporal.TemporalAdjusters

/** Une observance (STANDARD ou DAYLIGHT) : offset, début et règle RRULE. */
internal class Observance(
    val offset: ZoneOffset,
    val start: LocalDateTime,
    val month: Int?,
    val nth: Int,
    val day: DayOfWeek?,
) {
    /** Date d’entrée en vigueur cette année (null si inapplicable). */
    fun onset(year: Int): LocalDateTime? = when {
        // Without a month rule, the start applies once, from its own year onward.
        month == null -> if (start.year <= year) start else null
        // Without a weekday, the start's month and day are reused in the requested year.
        day == null -> runCatching { start.withYear(year) }.getOrNull()
        else -> LocalDate.of(year, month, 1)
            .with(TemporalAdjusters.dayOfWeekInMonth(nth, day))
            .atTime(start.toLocalTime())
    }
}
