/*
 * Draws one row of the import list: the event's title, plus a line showing which calendar already
 * holds it, its date and its time.
 */
package com.syvefen.readerscalendar.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.syvefen.readerscalendar.R
import com.syvefen.readerscalendar.data.CalendarInfo
import com.syvefen.readerscalendar.data.IcsEvent
import java.time.format.DateTimeFormatter

private class ImportItemContent(
    private val items: List<IcsEvent>,
    private val typo: ReaderTypography,
    private val allDay: String,
    private val formatter: DateTimeFormatter,
    private val nav: Nav,
    private val held: State<List<CalendarInfo?>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val event = items[index]
        val d = event.details
        // Matches held calendars to events by position; when held is shorter than items, for
        // example empty, getOrNull gives null and no "already" prefix is shown.
        val already = held.value.getOrNull(index)
        TextRow(
            primary = d.title.ifBlank { stringResource(R.string.untitled) },
            secondary = (already?.let { stringResource(R.string.import_already, it.name) + " · " }.orEmpty()) +
                shortDate(d) + " · " +
                if (d.allDay) allDay else d.start.format(formatter) + " – " + d.end.format(formatter),
            color = typo.title,
            onClick = remember(nav, event) { importedListItemClick(nav, event) },
        )
    }
}
