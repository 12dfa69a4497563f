/*
 * Draws the "what" half of the event editor: calendar, reminder, repeat, location and description
 * rows, plus any error message. Everything is read from the shared event state. Tapping a row
 * writes a key such as "calendar", "reminder", "location" or "description" into choose or prompt,
 * so whatever observes those states reacts to the tap.
 */
package com.syvefen.readerscalendar.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.syvefen.readerscalendar.R
import com.syvefen.readerscalendar.data.CalendarInfo
import com.syvefen.readerscalendar.data.EventDetails

internal class EditScreenWhatPart(
    private val typo: ReaderTypography,
    private val calendarFixed: Boolean,
    private val calendars: State<List<CalendarInfo>>,
    private val e: MutableState<EventDetails>,
    private val choose: MutableState<String?>,
    private val prompt: MutableState<String?>,
    private val error: MutableState<String?>,
    private val colors: ReaderColors,
) {
    @Composable
    operator fun invoke() {
        // If no calendar matches the event's calendarId, the title shows "…" and the subtitle is
        // just the base label.
        val chosenCalendar = calendars.value.firstOrNull { it.id == e.value.calendarId }
        // The subtitle becomes "label · account" only when the account is non-blank. A null or
        // blank account leaves the plain label.
        TextRow(
            chosenCalendar?.name ?: "…",
            secondary = stringResource(R.string.calendar).let { base ->
                chosenCalendar?.account?.takeIf { it.isNotBlank() }?.let { "$base · $it" } ?: base
            },
            onClick = if (calendarFixed) null else {{ choose.value = "calendar" }},
            fontSize = typo.title,
        )
        TextRow(
            reminderLabel(e.value.reminderMinutes),
            secondary = stringResource(R.string.reminder),
            fontSize = typo.title,
        ) { choose.value = "reminder" }
        TextRow(
            repeatLabel(e.value.repeat),
            secondary = stringResource(R.string.repeat),
            fontSize = typo.title,
        ) { choose.value = "repeat" }
        Rule()
        // A blank location puts the label in the title and leaves no subtitle. A filled one shows
        // its text, with the label moved to the subtitle.
        TextRow(
            e.value.location.ifBlank { stringResource(R.string.location) },
            secondary = if (e.value.location.isBlank()) null else stringResource(R.string.location),
            fontSize = typo.title,
        ) { prompt.value = "location" }
        TextRow(
            e.value.description.ifBlank { stringResource(R.string.description) },
            secondary = if (e.value.description.isBlank()) null else stringResource(R.string.description),
            fontSize = typo.title,
        ) { prompt.value = "description" }
        // The error text only appears while error holds a non-null value.
        error.value?.let { Small(it, Modifier.padding(horizontal = rowPadH, vertical = 8.dp), colors.fg) }
    }
}
