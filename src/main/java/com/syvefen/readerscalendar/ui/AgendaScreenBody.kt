/*
 * Lays out the agenda screen with a lowercased month heading and a month grid for today's month at
 * the top, and two rows at the bottom that open week views. Each tap handler pushes a Screen onto
 * nav.
 */
package com.syvefen.readerscalendar.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.syvefen.readerscalendar.R
import com.syvefen.readerscalendar.data.Settings

import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter

@Composable
internal fun AgendaScreenBody(
    today: LocalDate,
    nav: Nav,
    marked: Set<LocalDate>,
    typo: ReaderTypography,
    settings: Settings,
) {
    // fillMaxSize gives the Column a fixed height for the weighted spacer below to fill, and the
    // status-bar insets keep the heading clear of the system bar.
    Column(
        Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.statusBars)
            .padding(top = 16.dp),
        Arrangement.Top,
        Alignment.Start
    ) {
        // LLLL is the standalone month name in the default locale, and lowercase() then lowercases
        // it, so in English a March date shows as "march" plus the four-digit year.
        val month = today.format(
            DateTimeFormatter.ofPattern("LLLL yyyy")
        ).lowercase()
        // Tapping the heading opens the month screen for the same year-month that the grid shows.
        Small(
            month,
            Modifier
                .padding(rowPadH, 6.dp)
                .noRippleClickable { nav.push(Screen.Month(YearMonth.from(today))) })
        // Tapping a day opens that day; a long press starts a new event on that date (id 0L).
        MonthGrid(
            YearMonth.from(today),
            settings.weekStartsMonday,
            marked,
            null,
            onSelect = { nav.push(Screen.Edit(0L, it)) },
            onOpen = { nav.push(Screen.Day(it)) })
        // Weight 1 takes all the leftover height, which pushes the two rows to the bottom.
        Box(Modifier.weight(1f))
        // The week starts according to the user's weekStartsMonday setting.
        TextRow(
            stringResource(R.string.week_view),
            fontSize = typo.title,
            onClick = {
                nav.push(
                    Screen.Week(
                        weekStart(
                            today,
                            settings.weekStartsMonday
                        )
                    )
                )
            })
        // Unlike the row above, this always passes true for the week-start flag and also sets
        // workdays.
        TextRow(
            stringResource(R.string.workdays_view),
            fontSize = typo.title,
            onClick = { nav.push(Screen.Week(weekStart(today, true), workdays = true)) })
    }
}
