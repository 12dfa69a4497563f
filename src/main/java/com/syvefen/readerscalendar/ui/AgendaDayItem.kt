package com.syvefen.readerscalendar.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import java.time.LocalDate

/**
 * Agenda heading for one date; tap opens that day, long press starts a new event on it.
 */
private class AgendaDayItem(
private val date: LocalDate,
private val today: LocalDate,
private val t1: String,
private val t2: String,
private val nav: Nav,
private val colors: ReaderColors,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun LazyItemScope.invoke() {
        Small(
            dayLabel(date, today, t1, t2),
            Modifier
                .padding(horizontal = rowPadH)
                .padding(top = 18.dp, bottom = 2.dp)
                .pressable(onClick = { nav.push(Screen.Day(date)) }, onLong = {
                    nav.push(
                        Screen.Edit(0L, date)
                    )
                }),
            if (date == today) colors.fg else colors.dim)
    }
}
