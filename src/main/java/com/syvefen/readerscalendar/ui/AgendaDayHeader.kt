/*
 * Draws one day's heading in the agenda list as small text. A tap opens that day's page and a long
 * press opens the editor for a new event on that date. Today's heading is drawn in the foreground
 * colour and every other day in the dim one. dayLabel supplies the text.
 */
package com.syvefen.readerscalendar.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import java.time.LocalDate
import java.time.format.DateTimeFormatter

@Composable
internal fun LazyItemScope.AgendaDayHeader(
    date: LocalDate,
    today: LocalDate,
    todayLabel: String,
    tomorrowLabel: String,
    nav: Nav,
    colors: ReaderColors,
) {
    // Screen.Edit with id 0L opens the editor for a new event rather than an existing one.
    Small(
        dayLabel(date, today, todayLabel, tomorrowLabel),
        Modifier
            .padding(horizontal = rowPadH)
            .padding(top = 18.dp, bottom = 2.dp)
            .pressable(onClick = { nav.push(Screen.Day(date)) }, onLongPress = {
                nav.push(
                    Screen.Edit(0L, date)
                )
            }),
        if (date == today) colors.fg else colors.dim)
}

/**
 * The heading of [date]: [todayLabel] or [tomorrowLabel] for those two days, otherwise its weekday
 * and date, lowercased, with the year only when it isn't [today]'s.
 */
internal fun dayLabel(date: LocalDate, today: LocalDate, todayLabel: String, tomorrowLabel: String): String =
    when (date) {
        today -> todayLabel
        // Today is tested first, so tomorrow's label can only match the next day, and every other
        // date falls through to the formatted weekday and date.
        today.plusDays(1) -> tomorrowLabel
        else -> date.format(DateTimeFormatter.ofPattern(if (date.year == today.year) "EEEE d MMMM" else "EEEE d MMMM yyyy")).lowercase()
    }
