/*
 * Shows events parsed from an .ics file and lets the user add them to a device calendar.
 * ImportScreen picks a layout by event count: nothing, a single-event preview, or a list. The list
 * and the add-all picker share two states owned by ImportScreen. `choose` is the picker mode and
 * `notice` is a message line. Tapping add-all sets `choose` to "calendar", which makes
 * ImportScreen compose AddAll. Picking a calendar there sets "working", inserts every event that no
 * calendar holds yet off the main thread, then bumps `nav.version` so the duplicate lookups run
 * again.
 */
package com.syvefen.readerscalendar.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.syvefen.readerscalendar.App
import com.syvefen.readerscalendar.R
import com.syvefen.readerscalendar.data.CalendarInfo
import com.syvefen.readerscalendar.data.EventDetails
import com.syvefen.readerscalendar.data.IcsEvent
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Full date line: "tuesday 8 july 2025", or a "8 jul – 10 jul 2025" span. */
private fun dateLine(e: EventDetails): String {
    // Comparing local dates means an event from 23:00 to 01:00 the next day takes the span branch.
    // The span shows the year only on the end, for example "8 jul – 10 jul 2025".
    return if (e.start.toLocalDate() == e.end.toLocalDate()) {
        e.start.format(DateTimeFormatter.ofPattern("EEEE d MMMM yyyy")).lowercase()
    } else {
        "${e.start.format(DateTimeFormatter.ofPattern("d MMM")).lowercase()} – " +
            e.end.format(DateTimeFormatter.ofPattern("d MMM yyyy")).lowercase()
    }
}

/**
 * Compact date for list rows, in the default locale and lowercased. The year is added to both ends
 * only when the start year differs from the current year, so a span that ends in the current year
 * still shows it.
 */
fun shortDate(e: EventDetails): String {
    // Keep the year when the event isn't in the current year.
    val yr = if (e.start.year != LocalDate.now().year) " yyyy" else ""
    // With a year this becomes "EEE d MMM yyyy". The end side drops the weekday.
    val pattern = "EEE d MMM$yr"
    val start = e.start.format(DateTimeFormatter.ofPattern(pattern)).lowercase()
    return if (e.start.toLocalDate() == e.end.toLocalDate()) start
    else start + " – " + e.end.format(DateTimeFormatter.ofPattern("d MMM$yr")).lowercase()
}

/**
 * Opened from a shared or imported .ics. A single event shows its details with
 * an add action; several events show as a list with an option to add them all
 * to a chosen calendar.
 */
@Composable
fun ImportScreen(nav: Nav, app: App, events: List<IcsEvent>) {
    // System back and the title's back arrow both just pop the navigation stack.
    BackHandler { nav.pop() }
    // A non-null value makes ImportScreen compose AddAll. "working" hides the picker and replaces
    // the add-all row with an ellipsis until the inserts finish.
    val choose = remember { mutableStateOf<String?>(null) }   // calendar picker: "calendar" | "calendarAll" | "working" | null
    // Holds the read-only message when no calendar can be written or an insert throws
    // SecurityException. A successful add-all clears it.
    val notice = remember { mutableStateOf<String?>(null) }
    // The insert job is launched in this screen-level scope, so it belongs to the screen rather
    // than to the picker that starts it.
    val scope = rememberCoroutineScope()

    Page {
        Column(Modifier.fillMaxSize()) {
            ScreenTitle(
                stringResource(R.string.import_title),
                onBack = { nav.pop() },
            )
            when {
                events.isEmpty() -> Small(
                    stringResource(R.string.import_empty),
                    Modifier.padding(horizontal = rowPadH, vertical = rowPadV),
                    maxLines = 4,
                )
                // Single event: full details + import.
                events.size == 1 -> ImportedEvent(nav, app, events[0])
                else -> ImportedList(nav, app, events, choose, notice)
            }
        }
        // Calendar picker for "add all" on a list.
        if (choose.value != null) AddAll(nav, app, events, choose, notice, scope)
    }
}

/** Full-screen preview of a single imported event. */
@Composable
private fun ColumnScope.ImportedEvent(nav: Nav, app: App, event: IcsEvent) {
    val type = LocalTypo.current
    val c = LocalColors.current
    val f = timeFmt()
    val details = event.details
    // Calendar that already holds this event, if any; looked up off the main thread.
    val existing = produceState<CalendarInfo?>(null, event, nav.version) {
        value = withContext(Dispatchers.IO) { loadHoldingCalendar(app, details) }
    }
    // Header and body are built once as lambdas so both orientations reuse them.
    val header: @Composable () -> Unit = {
        T(
            if (details.title.isBlank()) stringResource(R.string.untitled) else details.title,
            fontSize = type.big * 0.6f,
            lineHeightScale = 1.15f,
        )
        T(dateLine(details), Modifier.padding(top = 14.dp), fontSize = type.title)
        T(
            if (details.allDay) stringResource(R.string.all_day)
            else "${details.start.format(f)} – ${details.end.format(f)}",
            fontSize = type.title,
        )
        if (details.repeat.isNotEmpty()) {
            Small(repeatLabel(details.repeat), Modifier.padding(top = 4.dp))
        }
        details.reminderMinutes?.let { mins ->
            Small(reminderLabel(mins), Modifier.padding(top = 2.dp))
        }
    }
    val body: @Composable () -> Unit = {
        eventBody(details, type, c)
    }
    // Weight 1 lets the preview take the remaining height, which keeps the rule and the add row at
    // the bottom.
    Box(Modifier.weight(1f)) {
        // Lets the user select and copy text from the preview.
        SelectionContainer {
            eventContent(c, header, body, details)
        }
    }
    Rule()
    // Names the calendar that already holds this event.
    existing.value?.let { calendar ->
        Small(
            stringResource(R.string.import_already, calendar.name),
            Modifier.padding(horizontal = rowPadH).padding(top = 12.dp),
            maxLines = 2,
        )
    }
    // When a match is found, the add row is passed `selected = false`.
    val duplicate = existing.value != null
    TextRow(
        stringResource(R.string.import_add),
        selected = !duplicate,
        fontSize = type.title,
        onClick = {
            // Manual edit screen, pre-filled and editable.
            nav.push(Screen.Edit(0L, draft = event))
        },
    )
    // Pads by the navigation bar inset so the last row is not covered by the system bar.
    Box(Modifier.windowInsetsPadding(WindowInsets.navigationBars))
}

/** State is plain: a nullable mode string and a notice line. */
@Composable
private fun ColumnScope.ImportedList(
    nav: Nav,
    app: App,
    events: List<IcsEvent>,
    choose: MutableState<String?>,
    notice: MutableState<String?>,
) {
    // Captured here because the click lambdas are not composable and must use `getString` instead
    // of `stringResource`.
    val context = LocalContext.current
    val settings by app.prefs.settings.collectAsState()
    val type = LocalTypo.current
    val f = timeFmt()
    val allDay = stringResource(R.string.all_day)
    // Keyed only on `hiddenCalendars`, so other settings changes do not reload the list. It starts
    // empty while loading.
    val calendars = produceState(emptyList<CalendarInfo>(), settings.hiddenCalendars) {
        value = withContext(Dispatchers.IO) { loadCalendars(app, settings) }
    }
    // Calendar already holding each event, or null.
    val existing = produceState<List<CalendarInfo?>>(emptyList(), events, nav.version) {
        value = withContext(Dispatchers.IO) { loadHoldingCalendars(app, events) }
    }
    // Preview of every event in the file.
    LazyColumn(
        Modifier.weight(1f),
        contentPadding = PaddingValues(top = 4.dp, bottom = 24.dp),
    ) {
        // Tapping any row opens that event alone in the pre-filled editor.
        itemsIndexed(events) { i, ev ->
            val d = ev.details
            Column(
                Modifier
                    .clickable { nav.push(Screen.Edit(0L, draft = ev)) }
                    .padding(horizontal = rowPadH, vertical = rowPadV),
            ) {
                T(d.title.ifBlank { stringResource(R.string.untitled) }, fontSize = type.title)
                val time = if (d.allDay) allDay else "${d.start.format(f)} – ${d.end.format(f)}"
                Small("${shortDate(d)} · $time")
                existing.value.getOrNull(i)?.let { calendar ->
                    Small(stringResource(R.string.import_already, calendar.name))
                }
            }
        }
    }

    Rule()
    notice.value?.let { Small(it, Modifier.padding(horizontal = rowPadH, vertical = 8.dp), color = LocalColors.current.fg) }
    // Every event is already on the device: nothing to add.
    if (existing.value.size == events.size && existing.value.all { it != null }) {
        Box(Modifier.windowInsetsPadding(WindowInsets.navigationBars))
        return
    }
    // While inserts run, an ellipsis replaces the row so it cannot be tapped twice.
    if (choose.value == "working") {
        Small("…", Modifier.padding(horizontal = rowPadH, vertical = rowPadV))
        Box(Modifier.windowInsetsPadding(WindowInsets.navigationBars))
        return
    }
    TextRow(
        stringResource(R.string.import_add_all),
        selected = true,
        fontSize = type.title,
        onClick = {
            if (calendars.value.isNotEmpty()) choose.value = "calendar"
            else {
                // `calendars` is also empty while it is still loading, so a very early tap shows
                // this notice too.
                notice.value = context.getString(R.string.read_only)
            }
        },
    )
    Box(Modifier.windowInsetsPadding(WindowInsets.navigationBars))

}

/**
 * Calendar picker for adding every event. It loads its own calendar list, keyed like
 * ImportedList's. Choosing a calendar inserts there every event that no calendar holds yet,
 * applying the default reminder setting; a negative setting is passed as null.
 */
@Composable
private fun AddAll(
    nav: Nav,
    app: App,
    events: List<IcsEvent>,
    choose: MutableState<String?>,
    notice: MutableState<String?>,
    scope: CoroutineScope,
) {
    val context = LocalContext.current
    val settings by app.prefs.settings.collectAsState()
    val calendars = produceState(emptyList<CalendarInfo>(), settings.hiddenCalendars) {
        value = withContext(Dispatchers.IO) { loadCalendars(app, settings) }
    }
    // Nothing is drawn while calendars load or while inserting. `choose` stays set, so the menu
    // appears once the load finishes.
    if (calendars.value.isEmpty() || choose.value == "working") return
    // `onEdit` switches the mode to "calendarAll", which is passed on as `editing`.
    CalendarMenu(
        calendars = calendars.value,
        hiddenCalendars = settings.hiddenCalendars,
        defaultCalendar = settings.defaultCalendar,
        editing = choose.value == "calendarAll",
        onEdit = { choose.value = "calendarAll" },
        onSelect = { id ->
            val defaultReminder = settings.defaultReminderMinutes.takeUnless { it < 0 }
            scope.launch {
                // Insert every event not yet held into the chosen calendar.
                choose.value = "working"
                // Only SecurityException is caught here; it becomes the read-only notice.
                try {
                    withContext(Dispatchers.IO) {
                        // Events no calendar holds yet are inserted one by one in file order. A
                        // failure partway leaves the earlier inserts in place.
                        val held = loadHoldingCalendars(app, events)
                        events.forEachIndexed { i, e -> if (held.getOrNull(i) == null) importToCalendar(app, e.details, id, defaultReminder, e.exdate) }
                    }
                    notice.value = null
                    // Bumping the version restarts the duplicate lookups. Imported rows then show
                    // their calendar, and once all are present the add-all row goes away.
                    nav.version++
                } catch (_: SecurityException) {
                    notice.value = context.getString(R.string.read_only)
                }
                // Runs after both success and a caught SecurityException, closing the picker and
                // restoring the add-all row.
                choose.value = null
            }
        },
        onDismiss = { if (choose.value != "working") choose.value = null },
    )
}
