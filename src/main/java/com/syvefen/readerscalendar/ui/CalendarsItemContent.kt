/*
 * Draws one row of a lazy calendar list by its index. It looks up items[i] and shows the row
 * checked unless the calendar's id is in the settings' hidden set. The subtitle is the account
 * name followed by optional labels. Settings are read through the State, so a settings change
 * recomposes the row.
 */
package com.syvefen.readerscalendar.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.syvefen.readerscalendar.App
import com.syvefen.readerscalendar.R
import com.syvefen.readerscalendar.data.CalendarInfo
import com.syvefen.readerscalendar.data.Settings
import kotlin.jvm.internal.Lambda

class CalendarsItemContent(
    private val items: List<CalendarInfo>,
    private val typography: ReaderTypography,
    private val app: App,
    private val settingsDelegate: State<Settings>,
) : Lambda<Unit>(2),
    Function2<LazyItemScope, Int, Unit> {

    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val calendar = items[i]
        val shown = calendar.id !in settingsDelegate.value.hiddenCalendars
        TextRow(
            text = calendar.name,
            checked = shown,
            subtitle = buildString {
            append(calendar.account)
            // Each label is added after " · " in a fixed order: first read-only, then default, so
            // a writable non-default calendar shows only its account.
            if (!calendar.writable) append(" · ${stringResource(R.string.read_only)}")
            if (calendar.id == settingsDelegate.value.defaultCalendar) append(" · ${stringResource(R.string.default_calendar)}")
        },
            fontSize = typography.title,
            onClick = remember(
            app,
            shown,
            settingsDelegate,
            calendar,
        ) {
            // The handler is kept per app, shown, settings and calendar, so it is rebuilt with the
            // current shown value after each toggle.
            calendarToggleAction(app, shown, calendar, settingsDelegate)
        },
        )
    }
}
