package com.syvefen.readerscalendar.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.syvefen.readerscalendar.R
import com.syvefen.readerscalendar.data.CalendarInfo
import com.syvefen.readerscalendar.data.calendarsListedFirst

/**
 * Calendar picker: the shown calendars (and the default one even when hidden), each with its
 * account and the default mark. A "more calendars" footer calls [onEdit], after which [editing]
 * lists every calendar.
 */
@Composable
internal fun CalendarMenu(
    calendars: List<CalendarInfo>,
    hiddenCalendars: Set<Long>,
    defaultCalendar: Long,
    editing: Boolean,
    onEdit: () -> Unit,
    onSelect: (Long) -> Unit,
    onDismiss: () -> Unit,
) {
    val listed = if (editing) calendars else calendarsListedFirst(calendars, hiddenCalendars, defaultCalendar)
    val mark = stringResource(R.string.default_calendar)
    val more = stringResource(R.string.more_calendars)
    TextMenu(
        stringResource(R.string.calendar),
        listed.map { c ->
            // "account · default", either part left out when it doesn't apply.
            val secondary = listOfNotNull(c.account.ifBlank { null }, mark.takeIf { c.id == defaultCalendar })
                .joinToString(" · ").ifEmpty { null }
            MenuItem(c.name, secondary) { onSelect(c.id) }
        },
        onDismiss,
        // The footer only appears while some calendars are left out.
        footer = if (listed.size < calendars.size) listOf(MenuItem(more) { onEdit() }) else emptyList(),
    )
}
