/*
 * Renders the event's calendar, reminder, repeat, location and description rows, plus an optional
 * error line, as a composable that is called like a function. Every row reads the shared
 * EventDetails state. No tap edits that state directly. A tap instead stores a key string in
 * choose (calendar, reminder, repeat) or prompt (location, description), and whatever observes
 * those states carries out the edit.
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

class WhatPart(
    val typo: ReaderTypography,
    val calendarFixed: Boolean,
    val calendars: State<List<CalendarInfo>>,
    val e: MutableState<EventDetails>,
    val choose: MutableState<String?>,
    val prompt: MutableState<String?>,
    val error: MutableState<String?>,
    val colors: ReaderColors
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Matches the selected calendar by id. If the list is empty or lacks that id, calendar is
        // null and the row shows "…".
        val calendar = calendars.value.firstOrNull { it.id == e.value.calendarId }
        // The account is appended only when it is non-blank, giving "<calendar label> ·
        // <account>". When calendarFixed is true, onClick is null, so tapping never asks for a
        // calendar choice.
        TextRow(
            text = calendar?.name ?: "…",
            secondary = stringResource(R.string.calendar) +
                    (calendar?.account?.takeIf { it.isNotBlank() }?.let { " · $it" } ?: ""),
            fontSize = typo.title,
            onClick = if (calendarFixed) null else { { choose.value = "calendar" } }
        )
        TextRow(
            text = reminderLabel(e.value.reminderMinutes),
            secondary = stringResource(R.string.reminder),
            fontSize = typo.title,
            onClick = { choose.value = "reminder" }
        )
        TextRow(
            text = repeatLabel(e.value.repeat),
            secondary = stringResource(R.string.repeat),
            fontSize = typo.title,
            onClick = { choose.value = "repeat" }
        )
        Rule()
        // A blank location shows the label as the main text with no secondary line. Once a
        // location is filled in, the value becomes the main text and the label moves to the
        // secondary line. The description row below follows the same rule.
        TextRow(
            text = e.value.location.ifBlank { stringResource(R.string.location) },
            secondary = if (e.value.location.isBlank()) null else stringResource(R.string.location),
            fontSize = typo.title,
            onClick = { prompt.value = "location" }
        )
        TextRow(
            text = e.value.description.ifBlank { stringResource(R.string.description) },
            secondary = if (e.value.description.isBlank()) null else stringResource(R.string.description),
            fontSize = typo.title,
            onClick = { prompt.value = "description" }
        )
        // Reading into a local is required because Kotlin cannot smart-cast the interface property
        // error.value after the null check.
        val message = error.value
        if (message != null) {
            Small(
                text = message,
                color = colors.fg,
                modifier = Modifier.padding(horizontal = rowPadH, vertical = 8.dp)
            )
        }
    }
}
