/*
 * Renders the start date, the time range, an all-day toggle and the end date of the shared
 * EventDetails. Tapping a date stores "start" or "end" in datePick. Tapping the time range stores
 * "startTime" in prompt. The all-day toggle is the only control here that writes to e directly.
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

class WhenPart(
    val typo: ReaderTypography,
    val f: DateTimeFormatter,
    val e: MutableState<EventDetails>,
    val datePick: MutableState<String?>,
    val prompt: MutableState<String?>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Formats the date as weekday name, day, month name and year in the formatter's default
        // locale, then lowercases it. The same pattern is used for the end date.
        TextRow(
            text = e.value.start.format(DateTimeFormatter.ofPattern("EEEE d MMMM yyyy")).lowercase(),
            secondary = stringResource(R.string.starts),
            fontSize = typo.title,
            onClick = { datePick.value = "start" }
        )
        // The time row exists only for timed events. Both ends use the supplied formatter f, but a
        // tap opens only the start-time prompt.
        if (!e.value.allDay) {
            TextRow(
                text = e.value.start.format(f) + " – " + e.value.end.format(f),
                secondary = stringResource(R.string.start_time) + " · " + stringResource(R.string.end_time),
                fontSize = typo.title,
                onClick = { prompt.value = "startTime" }
            )
        }
        // The toggle replaces the whole EventDetails with a copy, which triggers recomposition.
        // Start and end stay unchanged; only the allDay flag flips.
        TextRow(
            text = stringResource(
                R.string.all_day_setting,
                stringResource(if (e.value.allDay) R.string.on else R.string.off)
            ),
            fontSize = typo.title,
            onClick = { e.value = e.value.copy(allDay = !e.value.allDay) }
        )
        // A same-day timed event only offers a link to pick a different end date.
        if (!e.value.allDay && e.value.end.toLocalDate() == e.value.start.toLocalDate()) {
            Small(
                text = stringResource(R.string.ends_another_day),
                modifier = Modifier
                    .padding(horizontal = rowPadH, vertical = 8.dp)
                    .noRippleClickable { datePick.value = "end" }
            )
        } else {
            // The full end-date row is reached for all-day events, even single-day ones, and for
            // timed events whose end falls on a different date than the start.
            TextRow(
                text = e.value.end.format(DateTimeFormatter.ofPattern("EEEE d MMMM yyyy")).lowercase(),
                secondary = stringResource(R.string.ends),
                fontSize = typo.title,
                onClick = { datePick.value = "end" }
            )
        }
    }
}
