/*
 * Shows one day on the time grid, with the same taps, drags and new-event row as the week view. A
 * swipe pages by one day, replacing the top of the stack.
 */
package com.syvefen.readerscalendar.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.syvefen.readerscalendar.App
import com.syvefen.readerscalendar.R
import com.syvefen.readerscalendar.data.Occurrence
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** The day page: its title and menu, the one-column TimeGrid, a new-event row and the move confirmation. */
@Composable
fun DayScreen(nav: Nav, app: App, date: LocalDate) {
    val settings by app.prefs.settings.collectAsState()
    val t = LocalTypo.current
    val zone = ZoneId.systemDefault()
    val today = LocalDate.now()
    BackHandler { nav.pop() }

    val days = remember(date) { listOf(date) }
    // Paired with the version they were read at, so a reload of unchanged rows still reaches the grid.
    val (events, version) = produceState(emptyList<Occurrence>() to 0, date, nav.version, settings.hiddenCalendars) {
        value = withContext(Dispatchers.IO) { loadDayOccurrences(app, date, zone, settings) } to nav.version
    }.value
    var menuOpen by remember { mutableStateOf(false) }
    val mover = rememberMover(nav, app)

    Page {
        Column(Modifier.fillMaxSize()) {
            ScreenTitle(date.format(DateTimeFormatter.ofPattern("EEEE d MMMM yyyy")).lowercase(), onBack = { nav.pop() },
                action = "⋯", onAction = { menuOpen = true })
            TimeGrid(days, events, today, Modifier.weight(1f), dense = false,
                onEvent = { nav.push(Screen.Event(it.eventId, it.begin)) },
                onSlot = { d, tm -> nav.push(Screen.Edit(0, d, tm)) },
                onSwipe = { dir -> nav.replace(Screen.Day(date.plusDays(dir.toLong()))) },
                onMove = mover::move,
                onResize = mover::resize,
                reveal = nav.reveal, version = version)
            Rule()
            TextRow(stringResource(R.string.new_event), fontSize = t.title, onClick = { nav.push(Screen.Edit(0, date)) })
            Box(Modifier.windowInsetsPadding(WindowInsets.navigationBars))
        }
        if (menuOpen) {
            val items = listOf(MenuItem(stringResource(R.string.go_today)) { nav.replace(Screen.Day(today)) })
            ViewsMenu(nav, app, onDismiss = { menuOpen = false }, extraItems = items, viewDate = date)
        }
        MoveConfirm(mover)
    }
}
