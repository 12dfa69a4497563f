/*
 * Shows one month as a grid of whole weeks, marking the days that have occurrences. The grid
 * begins on the week-start setting's day and shows the neighbouring months' days of its first and
 * last weeks dimmed. A horizontal swipe pages by one month, replacing the top of the stack as the
 * week view does.
 */
package com.syvefen.readerscalendar.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.syvefen.readerscalendar.App
import com.syvefen.readerscalendar.R
import com.syvefen.readerscalendar.data.Occurrence
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale
import kotlin.math.abs

/** The month page: its title and menu, the grid, and a new-event row. */
@Composable
fun MonthScreen(nav: Nav, app: App, month: YearMonth) {
    val settings by app.prefs.settings.collectAsState()
    val t = LocalTypo.current
    val zone = ZoneId.systemDefault()
    val today = LocalDate.now()
    BackHandler { nav.pop() }

    val events by produceState(emptyList<Occurrence>(), month, nav.version, settings.hiddenCalendars) {
        value = withContext(Dispatchers.IO) { loadOccurrences(app, month, zone, settings) }
    }
    val marked = remember(events) { events.map { it.date }.toSet() }
    // A new event and the views menu start from today in the current month, else from the 1st.
    val date = if (YearMonth.from(today) == month) today else month.atDay(1)
    var menuOpen by remember { mutableStateOf(false) }
    // After more than 80 dp of horizontal drag, a left drag pages to the next month and a right
    // drag to the previous one.
    var dragged by remember { mutableStateOf(0f) }

    Page {
        Column(Modifier.fillMaxSize()) {
            ScreenTitle(month.format(DateTimeFormatter.ofPattern("LLLL yyyy")).lowercase(), onBack = { nav.pop() },
                action = "⋯", onAction = { menuOpen = true })
            Box(
                Modifier.weight(1f).fillMaxWidth().pointerInput(month) {
                    detectHorizontalDragGestures(
                        onDragStart = { dragged = 0f },
                        onDragEnd = { if (abs(dragged) > 80.dp.toPx()) nav.replace(Screen.Month(month.plusMonths(if (dragged < 0f) 1 else -1))) },
                        onDragCancel = { dragged = 0f },
                        onHorizontalDrag = { _, dx -> dragged += dx },
                    )
                }
            ) {
                MonthGrid(month, settings.weekStartsMonday, marked, nav.reveal?.date,
                    onSelect = { nav.push(Screen.Edit(0, it)) },
                    onOpen = { nav.push(Screen.Day(it)) })
            }
            Rule()
            TextRow(stringResource(R.string.new_event), fontSize = t.title, onClick = { nav.push(Screen.Edit(0, date)) })
            Box(Modifier.windowInsetsPadding(WindowInsets.navigationBars))
        }
        if (menuOpen) {
            val items = listOf(MenuItem(stringResource(R.string.go_today)) { nav.replace(Screen.Month(YearMonth.from(today))) })
            ViewsMenu(nav, app, onDismiss = { menuOpen = false }, extraItems = items, viewDate = date)
        }
    }
}

/**
 * The weeks of [month] under a row of weekday initials. Today is filled with the accent, [selected]
 * is framed, and a dot marks each day in [marked]. A tap calls [onOpen], a long press [onSelect].
 */
@Composable
fun MonthGrid(
    month: YearMonth,
    weekStartsMonday: Boolean,
    marked: Set<LocalDate>,
    selected: LocalDate?,
    onSelect: (LocalDate) -> Unit,
    onOpen: (LocalDate) -> Unit,
) {
    val c = LocalColors.current; val t = LocalTypo.current
    val today = LocalDate.now()
    val first = weekStart(month.atDay(1), weekStartsMonday)
    // Whole weeks up to the one holding the month's last day: four to six of them.
    val weeks = ((month.atEndOfMonth().toEpochDay() - first.toEpochDay()) / 7 + 1).toInt()
    Column(Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
        Row(Modifier.fillMaxWidth()) {
            for (i in 0..6) {
                Small(first.plusDays(i.toLong()).dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.getDefault()).lowercase().take(1),
                    Modifier.weight(1f).padding(vertical = 4.dp), maxLines = 1, textAlign = TextAlign.Center)
            }
        }
        for (w in 0 until weeks) {
            Row(Modifier.fillMaxWidth()) {
                for (i in 0..6) {
                    val d = first.plusDays(w * 7L + i)
                    val isToday = d == today
                    val inMonth = YearMonth.from(d) == month
                    Column(
                        Modifier.weight(1f).padding(2.dp)
                            .then(if (isToday) Modifier.background(c.accent) else Modifier)
                            .then(if (d == selected) Modifier.border(1.dp, c.fg) else Modifier)
                            .pressable(onClick = { onOpen(d) }, onLongPress = { onSelect(d) })
                            .padding(vertical = 4.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        T(d.dayOfMonth.toString(), fontSize = t.title, maxLines = 1, textAlign = TextAlign.Center,
                            color = if (isToday) c.onAccent else if (inMonth) c.fg else c.dim)
                        // A dot for a day with events, a space otherwise, so every cell is as tall.
                        Small(if (d in marked) "·" else " ", color = if (isToday) c.onAccent else c.dim,
                            maxLines = 1, textAlign = TextAlign.Center)
                    }
                }
            }
        }
    }
}
