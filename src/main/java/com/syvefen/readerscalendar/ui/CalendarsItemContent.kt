/*
 * Draws one row of a lazy calendar list by its index. It looks up items[i] and shows the row
 * selected unless the calendar's id is in the settings' hidden set. The secondary line is the
 * account name followed by optional labels. The settings are passed in as they stand, so a
 * settings change recomposes the row with the new value.
 */
package com.syvefen.readerscalendar.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.syvefen.readerscalendar.App
import com.syvefen.readerscalendar.R
import com.syvefen.readerscalendar.data.CalendarInfo
import com.syvefen.readerscalendar.data.Settings

internal class CalendarsItemContent(
    private val items: List<CalendarInfo>,
    private val typography: ReaderTypography,
    private val app: App,
    private val settings: Settings,
) {

    @Composable
    fun LazyItemScope.Content(i: Int) {
        val calendar = items[i]
        val shown = calendar.id !in settings.hiddenCalendars
        TextRow(
            text = calendar.name,
            selected = shown,
            secondary = buildString {
            append(calendar.account)
            // Each label is added after " · " in a fixed order: first read-only, then default, so
            // a writable non-default calendar shows only its account.
            if (!calendar.writable) append(" · ${stringResource(R.string.read_only)}")
            if (calendar.id == settings.defaultCalendar) append(" · ${stringResource(R.string.default_calendar)}")
        },
            fontSize = typography.title,
            onClick = remember(
            app,
            shown,
            settings,
            calendar,
        ) {
            // The handler is kept per app, shown, settings and calendar, so it is rebuilt with the
            // current shown value after each toggle.
            ToggleCalendarAction(app, shown, calendar, settings)
        },
        )
    }
}
