/*
 * Shows one week of calendar occurrences and lets the user browse, open, create and drag-edit
 * them. WeekScreen builds the seven dates from start and loads occurrences on the IO dispatcher.
 * It passes them to TimeGrid, and its callbacks push screens or replace the top of nav.stack.
 * TimeGrid splits occurrences into an all-day band and timed blocks, and placeLanes packs
 * overlapping timed blocks into side-by-side lanes. Long-press drags and bottom-edge drags report
 * quarter-hour deltas through onMove and onResize. The grid holds the dropped position until the
 * occurrence list is reloaded.
 */
package com.syvefen.readerscalendar.ui

import android.content.res.Configuration
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.syvefen.readerscalendar.App
import com.syvefen.readerscalendar.R
import com.syvefen.readerscalendar.data.Occurrence
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale
import kotlin.math.abs

/**
 * Reading LocalConfiguration inside a composable subscribes the caller, so it recomposes when the
 * device rotates.
 */
@Composable fun isLandscape() =
    LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE

/**
 * Steps back to the first day of the week that contains date; adding 7 before the modulo keeps the
 * result between 0 and 6.
 */
fun weekStart(date: LocalDate, weekStartsMonday: Boolean): LocalDate {
    // With a Monday start, a Wednesday gives (3 - 1 + 7) % 7 = 2, so it goes back two days. With a
    // Sunday start, a Wednesday gives (3 - 7 + 7) % 7 = 3. A date already on the first day goes
    // back 0 days.
    val first = if (weekStartsMonday) DayOfWeek.MONDAY else DayOfWeek.SUNDAY
    return date.minusDays(((date.dayOfWeek.value - first.value + 7) % 7).toLong())
}

/**
 * Top-level week page: a title bar with a menu, the seven-day TimeGrid, a new-event row, and the
 * move confirmation drawn over them.
 */
@Composable
fun WeekScreen(nav: Nav, app: App, start: LocalDate, workdays: Boolean = false) {
    // Settings arrive as state, so a change recomposes the screen; only hiddenCalendars is also a
    // key that restarts the occurrence load.
    val settings by app.prefs.settings.collectAsState()
    val t = LocalTypo.current
    val zone = ZoneId.systemDefault()
    // zone and today are re-read on every recomposition, so the today highlight moves after
    // midnight once something recomposes.
    val today = LocalDate.now()
    BackHandler { nav.pop() }

    /** Stay on a week view at another week, keeping the workdays-only variant. */
    fun go(weekStart: LocalDate) {
        // Replaces the top stack entry instead of pushing, so paging through weeks never deepens
        // the back stack and back leaves the week view at once; this needs a non-empty stack.
        nav.stack[nav.stack.size - 1] = Screen.Week(weekStart, workdays)
    }

    // Keyed on start so the date list is rebuilt only when the week changes.
    val days = remember(start) { (0..6).map { start.plusDays(it.toLong()) } }
    // The load restarts when the week, nav.version or the hidden calendars change. Until it
    // finishes, the grid shows the empty initial list. The list is paired with the version it was
    // read at, so a reload of unchanged rows still reaches the grid.
    val (events, version) = produceState(emptyList<Occurrence>() to 0, start, nav.version, settings.hiddenCalendars) {
        value = withContext(Dispatchers.IO) { loadOccurrences(app, start, zone, settings) } to nav.version
    }.value
    val fmt = DateTimeFormatter.ofPattern("d MMM")
    val yr = DateTimeFormatter.ofPattern("d MMM yyyy")
    // With start 3 March 2025 this gives "3 mar – 9 mar 2025", with month names in the default
    // locale; only the end date carries a year, so a week spanning New Year shows the later year.
    val title = "${start.format(fmt).lowercase()} – ${start.plusDays(6).format(yr).lowercase()}"
    var menuOpen by remember { mutableStateOf(false) }
    // The mover's move and resize become the grid's drag callbacks, and MoveConfirm(mover) is
    // drawn at the end of the page.
    val mover = rememberMover(nav, app)

    Page {
        Column(Modifier.fillMaxSize()) {
            ScreenTitle(title, onBack = { nav.pop() }, action = "⋯", onAction = { menuOpen = true })
            // dense is on in portrait. A slot tap pushes an editor with id 0 at the tapped date
            // and hour. A swipe adds ±1 week. A tap on the weekend strip replaces this view with
            // the full week at the same start.
            TimeGrid(days, events, today, Modifier.weight(1f), dense = !isLandscape(), workdaysOnly = workdays,
                onEvent = { nav.push(Screen.Event(it.eventId, it.begin)) },
                onSlot = { d, tm -> nav.push(Screen.Edit(0, d, tm)) },
                onDay = { nav.push(Screen.Day(it)) },
                onSwipe = { dir -> go(start.plusWeeks(dir.toLong())) },
                onHeader = { nav.stack[nav.stack.size - 1] = Screen.Week(start, false) },
                onMove = mover::move,
                onResize = mover::resize,
                reveal = nav.reveal, version = version)
            Rule()
            // A new event defaults to today when today is in this week, otherwise to the week's
            // first day.
            TextRow(stringResource(R.string.new_event), fontSize = t.title,
                onClick = { nav.push(Screen.Edit(0, if (today in days) today else start)) })
            // Empty box whose only job is to pad the column above the navigation bar.
            Box(Modifier.windowInsetsPadding(WindowInsets.navigationBars))
        }
        if (menuOpen) {
            // "Go to today" moves this week view to the week containing today.
            val items = listOf(MenuItem(stringResource(R.string.go_today)) {
                // A workdays-only view always starts on Monday.
                val mon = if (workdays) true else settings.weekStartsMonday
                go(weekStart(today, mon))
            })
            // viewDate follows the same today-or-start choice as the new-event row.
            ViewsMenu(nav, app, onDismiss = { menuOpen = false }, extraItems = items, viewDate = if (today in days) today else start)
        }
        MoveConfirm(mover)
    }
}

// --- event layout for the time grid ------------------------------------------

/** Assign overlapping events into side-by-side lanes (simple column packing). */
internal fun placeLanes(list: List<Placed>): List<Placed> {
    // Sorted by start, and longer events first on ties, so the longer of two same-start events
    // takes the lower lane.
    val sorted = list.sortedWith(compareBy({ it.startMin }, { -it.endMin }))
    // group holds a cluster of events that overlap one after another; laneEnd[i] is the end minute
    // of the last event put in lane i.
    val group = mutableListOf<Placed>(); val laneEnd = mutableListOf<Int>()
    var groupEnd = -1
    // flush gives every member of the cluster the same lane count, so all blocks in one cluster
    // share one width.
    fun flush() { group.forEach { it.lanes = laneEnd.size }; group.clear(); laneEnd.clear() }
    for (p in sorted) {
        // A start at or after the cluster's latest end starts a new cluster; touching events such
        // as 9:00–10:00 and 10:00–11:00 don't overlap.
        if (group.isNotEmpty() && p.startMin >= groupEnd) flush()
        // Reuses the first lane that is free by this start. With A 540–600, B 570–630 and C
        // 600–660, A takes lane 0 and B lane 1. C reuses lane 0 because 600 ≤ 600, and all three
        // get lanes = 2.
        var lane = laneEnd.indexOfFirst { it <= p.startMin }
        if (lane < 0) { lane = laneEnd.size; laneEnd.add(p.endMin) } else laneEnd[lane] = p.endMin
        p.lane = lane; group.add(p); groupEnd = maxOf(groupEnd, p.endMin)
    }
    flush()
    // The same Placed objects come back, now with lane and lanes set, in sorted order rather than
    // input order.
    return sorted
}

// --- time grid (seven-day and day) -------------------------------------------

@Composable
fun TimeGrid(
    days: List<LocalDate>,
    occurrences: List<Occurrence>,
    today: LocalDate,
    modifier: Modifier,
    dense: Boolean,   // portrait: short day names, smaller event titles
    workdaysOnly: Boolean = false,
    onEvent: (Occurrence) -> Unit,
    onSlot: (LocalDate, LocalTime) -> Unit,
    onDay: ((LocalDate) -> Unit)? = null,
    onSwipe: ((Int) -> Unit)? = null,   // ±1; null disables swipe
    onHeader: (() -> Unit)? = null,     // tap the weekend strip
    onMove: ((Occurrence, Int, Int) -> Boolean)? = null,
    onResize: ((Occurrence, Int) -> Boolean)? = null,
    reveal: Reveal? = null,
    version: Int = 0,                   // the data version occurrences were read at
) {
    // Workdays-only drops the weekend columns; a narrow strip at the end
    // still lists the weekend days.
    val shown = if (workdaysOnly) days.filter { it.dayOfWeek != DayOfWeek.SATURDAY && it.dayOfWeek != DayOfWeek.SUNDAY } else days
    // weekend is empty unless workdaysOnly removed Saturday and Sunday.
    val weekend = days - shown.toSet()
    val stripW = 28.dp; val gutter = 6.dp
    val c = LocalColors.current; val t = LocalTypo.current
    val zone = ZoneId.systemDefault()
    val single = days.size == 1
    // A single-day view uses taller hours because it has the whole width.
    val hourH = if (single) 60.dp else 52.dp
    val labelW = 40.dp
    // Event titles shrink when dense, a little less when fewer columns share the width
    val eventFont = if (dense && workdaysOnly) t.small * 0.72f else if (dense) t.small * 0.64f else t.small
    val scroll = rememberScrollState()
    val density = LocalDensity.current
    val fmt = timeFmt()

    // Split once per occurrence list; timed events go to the hour grid and all-day events to the
    // band.
    val allDay = remember(occurrences) { occurrences.filter { it.allDay } }
    val timed = remember(occurrences) { occurrences.filter { !it.allDay } }

    // Open scrolled to the revealed hour, else to the earlier of the first
    // event and the current hour, else to 8:00.
    val revealHour = reveal?.takeIf { it.date in days }?.time?.hour
    // Reruns whenever days, timed or revealHour change, so a reload scrolls the grid again. With a
    // first event at 7 and the hour now 14, it scrolls to 6 × hourH, one hour above the target;
    // hours 0–1 and 19+ clamp to offsets 0 and 18.
    LaunchedEffect(days, timed, revealHour) {
        // Only events dated inside the shown days count, using the hour of their begin in the
        // system zone.
        val first = timed.filter { it.date in days }.minOfOrNull { Instant.ofEpochMilli(it.begin).atZone(zone).hour }
        val now = if (today in days) LocalTime.now().hour else null
        val hour = revealHour ?: listOfNotNull(first, now).minOrNull() ?: 8
        scroll.scrollTo(with(density) { (hourH * (hour - 1).coerceIn(0, 18)).roundToPx() })
    }

    // swipe horizontally to page (±1)
    var dragged by remember { mutableStateOf(0f) }
    // Keyed on days, so a new week restarts the detector. After more than 80 dp of drag, a net
    // left drag (negative) pages +1 and a right drag pages −1.
    val swipeMod = if (onSwipe != null)
        Modifier.pointerInput(days) {
            detectHorizontalDragGestures(
                onDragStart = { dragged = 0f },
                onDragEnd = { if (abs(dragged) > 80.dp.toPx()) onSwipe(if (dragged < 0f) 1 else -1) },
                onDragCancel = { dragged = 0f },
                onHorizontalDrag = { _, dx -> dragged += dx },
            )
        }
    else Modifier

    // all columns share the width equally
    fun weightOf(d: LocalDate) = 1f

    // The day columns play tick as the haptic pulse when a block is picked up.
    val tick = rememberTick()

    // block being dragged, and the last drop, kept until the occurrences reload
    val dragging = remember { mutableStateOf<GridDrag?>(null) }
    // settled keeps the last drop's offsets drawn after a successful move or resize, so the block
    // stays where it was dropped until the next load arrives and clears it, even one that reads
    // the same rows after a dismissed or failed change.
    val settled = remember { mutableStateOf<GridDrag?>(null) }
    LaunchedEffect(occurrences, version) { settled.value = null }
    // Measured before verticalScroll, so it is the visible height, not the 24-hour content height;
    // the edge auto-scroll compares against it.
    val viewportH = remember { mutableIntStateOf(0) }
    // auto-scroll while dragging near the vertical edge of the viewport
    val edge = remember { mutableIntStateOf(0) }
    // While edge is ±1, this scrolls 8 px about every 16 ms in that direction; setting edge to 0
    // restarts the effect and ends the loop.
    LaunchedEffect(edge.intValue) {
        while (edge.intValue != 0) { scroll.scrollBy(edge.intValue * 8f); delay(16) }
    }
    val hourPx = with(density) { hourH.toPx() }
    val edgePx = with(density) { 56.dp.toPx() }

    Column(modifier.fillMaxWidth().then(swipeMod)) {
        if (!single) {
        // day-of-week header (hidden for a single day)
        Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min).padding(top = 2.dp), verticalAlignment = Alignment.CenterVertically) {
            // Blank box the width of the hour labels, so the day headers line up over their
            // columns.
            Box(Modifier.width(labelW).fillMaxHeight())
            shown.forEach { d ->
                val isToday = d == today
                val narrow = weightOf(d) < 1f
                Column(
                    Modifier.weight(weightOf(d)).padding(horizontal = 2.dp)
                        .then(if (isToday) Modifier.background(c.accent) else Modifier)
                        .then(if (onDay != null) Modifier.noRippleClickable { onDay(d) } else Modifier)
                        .padding(vertical = 4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Short day name in the default locale, lowercased, with a trailing period
                    // trimmed: three letters normally, one when dense.
                    Small(d.dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.getDefault()).lowercase().trimEnd('.').take(if (!dense && !narrow) 3 else 1),
                        color = if (isToday) c.onAccent.copy(alpha = .6f) else c.dim, maxLines = 1, textAlign = TextAlign.Center)
                    T(d.dayOfMonth.toString(), fontSize = if (narrow) t.small else t.title,
                        color = if (isToday) c.onAccent else c.fg, textAlign = TextAlign.Center, maxLines = 1)
                }
            }
            // weekend strip: shows that workdays-only is active, a dot marks days with events
            if (workdaysOnly) {
                // Dates of every occurrence, all-day or timed, by start date only.
                val busy = remember(occurrences) { occurrences.map { it.date }.toSet() }
                Column(
                    Modifier.width(stripW).fillMaxHeight()
                        .then(if (onHeader != null) Modifier.noRippleClickable { onHeader() } else Modifier)
                        .padding(vertical = 4.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    weekend.forEach { d ->
                        val isToday = d == today
                        // Each weekend letter is followed by a dot when busy or a space otherwise,
                        // so the letters line up.
                        Small(d.dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.getDefault()).lowercase().take(1) +
                            (if (d in busy) "·" else " "), color = if (isToday) c.fg else c.dim, maxLines = 1, textAlign = TextAlign.Center)
                    }
                }
            }
            // Matches the grid's end padding so the header columns stay aligned with the day
            // columns.
            Box(Modifier.width(gutter).fillMaxHeight())
        }
        }

        if (allDay.isNotEmpty()) {
        // all-day band (on its own row so it speaks for itself)
        Row(Modifier.fillMaxWidth().padding(top = 4.dp, end = if (single) 8.dp else gutter)) {
            // Spacer under the hour label column.
            Box(Modifier.width(labelW))
            shown.forEach { d ->
                Column(Modifier.weight(weightOf(d)).padding(horizontal = 2.dp)) {
                    // An all-day event covers d when it starts on or before d and its end date in
                    // the zone is after d. The end is exclusive, so an event from Monday ending at
                    // Wednesday midnight shows on Monday and Tuesday.
                    allDay.filter { it.date <= d && Instant.ofEpochMilli(it.end).atZone(zone).toLocalDate() > d }.forEach { ev ->
                        val (bg, fg) = eventColors(ev.color)
                        Box(Modifier.fillMaxWidth().padding(bottom = 2.dp).background(bg)
                            .noRippleClickable { onEvent(ev) }.padding(horizontal = 4.dp, vertical = 2.dp)) {
                            T(ev.title, fontSize = eventFont, color = fg, textAlign = TextAlign.Start, maxLines = 1, lineHeightScale = 1.2f)
                        }
                    }
                }
            }
            // Keeps the band's columns aligned when the weekend strip is present.
            if (workdaysOnly) Box(Modifier.width(stripW))
        }
        }
        // theme rule between the all-day band and the hour grid, breathing
        // from the band above
        Rule(Modifier.padding(top = 4.dp))

        // scrollable hour grid
        Row(Modifier.fillMaxWidth().onSizeChanged { viewportH.intValue = it.height }.verticalScroll(scroll)
            .padding(end = if (single) 8.dp else gutter)) {
            // Same height as the day columns, 24 hours plus 8 dp, so the labels and blocks scroll
            // together.
            Column(Modifier.width(labelW).height(hourH * 24 + 8.dp)) {
                // uniform hour heights: one box per hour, label marks its top
                repeat(24) { h ->
                    Box(Modifier.height(hourH).fillMaxWidth(), contentAlignment = Alignment.TopEnd) {
                        // Two-digit hour, lifted 7 dp so the text sits on the hour line rather
                        // than below it.
                        Small("%02d".format(h), Modifier.padding(end = gutter).offset(y = (-7).dp),
                            color = c.dim, maxLines = 1, textAlign = TextAlign.End)
                    }
                }
            }
            shown.forEach { d ->
                val col = shown.indexOf(d)
                // Only events whose date equals d are placed. One that ends on a later day runs to
                // LocalTime.MAX, so it fills the column to midnight.
                val placed = remember(timed, d) {
                    placeLanes(timed.filter { it.date == d }.map { ev ->
                        val begin = Instant.ofEpochMilli(ev.begin).atZone(zone).toLocalTime()
                        val endsToday = Instant.ofEpochMilli(ev.end).atZone(zone).toLocalDate() == d
                        // Height floor: a 10:00–10:05 event becomes minutes 600 to 625.
                        val end = if (endsToday) Instant.ofEpochMilli(ev.end).atZone(zone).toLocalTime() else LocalTime.MAX
                        // at least 25 minutes tall so short events stay readable
                        Placed(ev, begin.toSecondOfDay() / 60,
                            maxOf(end.toSecondOfDay() / 60, begin.toSecondOfDay() / 60 + 25), endsToday)
                    })
                }
                // the column with a dragged block draws above its neighbours
                val active = (dragging.value ?: settled.value)?.day == d
                // zIndex 1 lets a block dragged sideways draw over the neighbouring columns
                // instead of under them.
                BoxWithConstraints(
                    Modifier.weight(weightOf(d)).zIndex(if (active) 1f else 0f).height(hourH * 24 + 8.dp)
                        .pointerInput(d) {
                            // A tap takes the hour under the finger, rounded down. With hourPx =
                            // 100, y = 250 gives 2:00; the clamp to 23 covers the 8 dp below the
                            // last hour.
                            detectTapGestures { off ->
                                onSlot(d, LocalTime.of((off.y / hourH.toPx()).toInt().coerceIn(0, 23), 0))
                            }
                        }
                ) {
                    // One day column: hour rules, the blocks with their move and resize gestures,
                    // and the now line.
                    with(TimeGridContent(density, c, hourH, placed, zone, dense, onMove, hourPx, onEvent, tick, d, scroll,
                        edgePx, col, shown, onResize, today, dragging, settled, eventFont, edge, viewportH, fmt, single)) {
                        invoke()
                    }
                }
            }
            if (workdaysOnly) {
                val rule = c.rule
                // Carries the weekend strip down through the grid as a full-height rule on its
                // left edge; a tap here acts like a tap on the header strip.
                Box(Modifier.width(stripW).height(hourH * 24 + 8.dp)
                    .then(if (onHeader != null) Modifier.noRippleClickable { onHeader() } else Modifier)) {
                    Canvas(Modifier.fillMaxSize()) {
                        drawLine(rule, Offset(0f, 0f), Offset(0f, size.height), strokeWidth = 1f)
                    }
                }
            }
        }
    }
}

/** Side-by-side split with a rule between the panes. */
@Composable
fun TwoPane(left: @Composable () -> Unit, right: @Composable () -> Unit) {
    val c = LocalColors.current
    // The panes split the width 42/58 around a 1 dp rule, each taking the full height.
    Row(Modifier.fillMaxSize()) {
        Box(Modifier.weight(.42f).fillMaxHeight()) { left() }
        Box(Modifier.width(1.dp).fillMaxHeight().background(c.rule))
        Box(Modifier.weight(.58f).fillMaxHeight()) { right() }
    }
}
