/*
 * Emits the head's pieces in call order, each optional one behind its own check, using the
 * caller's prebuilt date line and the caller's formatter for both times.
 */
package com.syvefen.readerscalendar.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.syvefen.readerscalendar.R
import com.syvefen.readerscalendar.data.CalendarInfo
import com.syvefen.readerscalendar.data.EventDetails
import java.time.format.DateTimeFormatter

/**
 * The event head: title, date line, time span, repeat and reminder labels,
 * and the calendar it belongs to.
 */
@Composable
internal fun EventScreenHead(
    details: EventDetails,
    typography: ReaderTypography,
    dateLine: String,
    formatter: DateTimeFormatter,
    calendar: CalendarInfo?,
    colors: ReaderColors
) {
    // Blank titles fall back to the "untitled" string.
    T(details.title.ifBlank { stringResource(R.string.untitled) },
        fontSize = typography.big * 0.6f, lineHeightScale = 1.15f)

    T(dateLine, Modifier.padding(top = 14.dp), typography.title)
    // All-day events show the all-day string in place of times; otherwise start and end are
    // formatted alike and joined by an en dash.
    T(
        if (details.allDay) stringResource(R.string.all_day)
        else "${details.start.format(formatter)} – ${details.end.format(formatter)}",
        fontSize = typography.title
    )
    if (details.repeat.isNotEmpty()) {
        Small(repeatLabel(details.repeat), modifier = Modifier.padding(top = 4.dp))
    }
    // Only a null value hides the reminder, so a reminder of 0 minutes still gets a label.
    details.reminderMinutes?.let {
        Small(reminderLabel(it), modifier = Modifier.padding(top = 2.dp))
    }
    calendar?.let {
        // The name stands alone when the account is blank; otherwise a middle dot joins it to the
        // account.
        Small(
            it.name + if (calendar.account.isNotBlank()) " · ${calendar.account}" else "",
            color = colors.dim,
            modifier = Modifier.padding(top = 14.dp)
        )
    }
}
