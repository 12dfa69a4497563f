package com.syvefen.readerscalendar.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.res.stringResource
import com.syvefen.readerscalendar.App
import com.syvefen.readerscalendar.R
import java.time.LocalDate
import java.time.YearMonth

/**
 * The "⋯" menu of the agenda, week, month and day: [extraItems] first, then every view at
 * [viewDate], and below them the calendars, the settings and, when it is on, the assistant.
 */
@Composable
internal fun ViewsMenu(nav: Nav, app: App, onDismiss: () -> Unit, extraItems: List<MenuItem>, viewDate: LocalDate) {
    val settings by app.prefs.settings.collectAsState()
    // From the agenda a view opens on top of it; from another view it takes that view's place, so
    // back always leads to the agenda.
    fun open(s: Screen) = if (nav.current == Screen.Agenda) nav.push(s) else nav.replace(s)
    val views = listOf(
        MenuItem(stringResource(R.string.agenda)) { nav.home() },
        MenuItem(stringResource(R.string.day_view)) { open(Screen.Day(viewDate)) },
        MenuItem(stringResource(R.string.week_view)) { open(Screen.Week(weekStart(viewDate, settings.weekStartsMonday))) },
        // The workdays view always starts on Monday.
        MenuItem(stringResource(R.string.workdays_view)) { open(Screen.Week(weekStart(viewDate, true), workdays = true)) },
        MenuItem(stringResource(R.string.month_view)) { open(Screen.Month(YearMonth.from(viewDate))) },
    )
    val places = listOfNotNull(
        MenuItem(stringResource(R.string.calendars)) { nav.push(Screen.Calendars) },
        MenuItem(stringResource(R.string.settings)) { nav.push(Screen.Settings) },
        if (app.assistant.enabled) MenuItem(stringResource(R.string.assistant)) { nav.push(Screen.Assistant) } else null,
    )
    TextMenu(null, extraItems + views, onDismiss, footer = places)
}
