package com.syvefen.readerscalendar.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.syvefen.readerscalendar.R
import com.syvefen.readerscalendar.data.Occurrence
import java.time.Instant
import java.time.ZoneId

/**
 * One occurrence as a list row: its title, then its start and end times, or [allDayText], with the
 * place after them when there is one.
 */
@Composable
internal fun OccurrenceRow(occurrence: Occurrence, allDayText: String, onClick: () -> Unit) {
    val fmt = timeFmt()
    val zone = ZoneId.systemDefault()
    val untitled = stringResource(R.string.untitled)
    val time = if (occurrence.allDay) allDayText
    else fmt.format(Instant.ofEpochMilli(occurrence.begin).atZone(zone)) + " – " +
        fmt.format(Instant.ofEpochMilli(occurrence.end).atZone(zone))
    val place = occurrence.location
    TextRow(
        occurrence.title.ifBlank { untitled },
        secondary = if (place.isNullOrBlank()) time else "$time · $place",
        onClick = onClick,
    )
}
