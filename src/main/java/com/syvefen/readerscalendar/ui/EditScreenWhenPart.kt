/*
 * Draws the "when" half of the event editor: start date, time range, all-day toggle and end date,
 * all read from the shared event state. Tapping a date writes "start" or "end" into datePick, and
 * tapping the time range writes "startTime" into prompt.
 */
package com.syvefen.readerscalendar.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.syvefen.readerscalendar.R
import com.syvefen.readerscalendar.data.EventDetails

import java.time.format.DateTimeFormatter

internal class EditScreenWhenPart(
    private val typo: ReaderTypography,
    private val f: DateTimeFormatter,
    private val e: MutableState<EventDetails>,
    private val datePick: MutableState<String?>,
    private val prompt: MutableState<String?>,
) {
    @Composable
    operator fun invoke() {
        // Dates use full weekday and month names, lowercased, unlike the times, which use f.
        TextRow(
            e.value.start.format(DateTimeFormatter.ofPattern("EEEE d MMMM yyyy")).lowercase(),
            secondary = stringResource(R.string.starts),
            fontSize = typo.title,
        ) { datePick.value = "start" }
        // The time range is hidden for all-day events, and the end time is shown without a date.
        if (!e.value.allDay) TextRow(
            "${e.value.start.format(f)} – ${e.value.end.format(f)}",
            secondary = "${stringResource(R.string.start_time)} · ${stringResource(R.string.end_time)}",
            fontSize = typo.title,
        ) { prompt.value = "startTime" }
        // Flipping allDay replaces the whole EventDetails through copy, so anything reading e sees
        // the change.
        TextRow(
            stringResource(R.string.all_day_setting, stringResource(if (e.value.allDay) R.string.on else R.string.off)),
            fontSize = typo.title,
        ) { e.value = e.value.copy(allDay = !e.value.allDay) }
        // A timed event ending on its start day only offers a link to pick another end date
        if (!e.value.allDay && e.value.end.toLocalDate() == e.value.start.toLocalDate())
            // Otherwise, meaning all-day events or timed events ending on a later day, a full
            // end-date row is shown, and it also opens the end picker.
            Small(stringResource(R.string.ends_another_day), Modifier.padding(horizontal = rowPadH, vertical = 8.dp).noRippleClickable { datePick.value = "end" })
        else TextRow(
            e.value.end.format(DateTimeFormatter.ofPattern("EEEE d MMMM yyyy")).lowercase(),
            secondary = stringResource(R.string.ends),
            fontSize = typo.title,
        ) { datePick.value = "end" }
    }
}
