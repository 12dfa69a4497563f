/*
 * Renders the header block of an event view from its details. The block shows the title, the
 * supplied date line, and either a time span or an all-day label. Repeat and reminder lines follow
 * when they are present. The calendar's name closes the block in the dim color.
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

@Composable
internal fun eventHead(
    details: EventDetails,
    typography: ReaderTypography,
    dateLine: String,
    formatter: DateTimeFormatter,
    cal: CalendarInfo?,
    colors: ReaderColors,
) {
    // Title
    val title = details.title.ifBlank { stringResource(R.string.untitled) }
    T(title, fontSize = typography.big * 0.6f, lineHeightScale = 1.15f)
    // Date / time
    T(dateLine, Modifier.padding(top = 14.dp), typography.title)
    // All-day events show only the label. Other events show start – end through the given
    // formatter, for example 09:00 – 10:30 with an HH:mm pattern.
    val time = if (details.allDay) {
        stringResource(R.string.all_day)
    } else {
        "${details.start.format(formatter)} – ${details.end.format(formatter)}"
    }
    T(time, fontSize = typography.title)
    // Repeat / reminder / calendar
    if (details.repeat.isNotEmpty()) Small(repeatLabel(details.repeat), Modifier.padding(top = 4.dp))
    // The reminder line appears only when minutes are non-null, so zero minutes still shows.
    details.reminderMinutes?.let { min ->
        Small(reminderLabel(min), Modifier.padding(top = 2.dp))
    }
    cal?.let {
        // The account follows a middle dot only when it is not blank, for example "Home ·
        // personal".
        Small("${it.name}${if (it.account.isNotBlank()) " · ${it.account}" else ""}", Modifier.padding(top = 14.dp), colors.dim)
    }
}
