/*
 * The event editor. EditScreen holds the edited event and four overlay keys: the parts set
 * `datePick` ("start" | "end"), `choose` ("calendar" | "calendarAll" | "reminder" | "repeat") and
 * `prompt` ("title" | "location" | "description" | "startTime" | "endTime"), and the screen draws
 * the date picker, menu or prompt they name. Saving writes through the store off the main thread,
 * then shows the saved event's day on the view underneath.
 */
package com.syvefen.readerscalendar.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.syvefen.readerscalendar.App
import com.syvefen.readerscalendar.R
import com.syvefen.readerscalendar.data.CalendarInfo
import com.syvefen.readerscalendar.data.EventDetails
import com.syvefen.readerscalendar.data.IcsEvent
import com.syvefen.readerscalendar.data.Scope
import com.syvefen.readerscalendar.data.Settings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.time.Duration
import java.time.LocalDate
import java.time.LocalTime
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

/** The repeats offered, as [repeatOf][com.syvefen.readerscalendar.data.repeatOf] names them. */
private val repeats = listOf("", "DAILY", "WEEKLY", "MONTHLY", "YEARLY")

/**
 * A new event on [date] at [time] (the next full hour when none), lasting an hour, or the imported
 * [draft]; either goes to the default calendar with the default reminder unless it has its own.
 */
internal fun newEvent(date: LocalDate, time: LocalTime?, draft: IcsEvent?, settings: Settings): EventDetails {
    val reminder = settings.defaultReminderMinutes.takeUnless { it < 0 }
    if (draft != null) return draft.details.copy(id = 0, calendarId = settings.defaultCalendar,
        reminderMinutes = draft.details.reminderMinutes ?: reminder)
    val start = date.atTime(time ?: LocalTime.now().truncatedTo(ChronoUnit.HOURS).plusHours(1))
    return EventDetails(calendarId = settings.defaultCalendar, start = start, end = start.plusHours(1), reminderMinutes = reminder)
}

/** Whether [e] ends before it starts; all-day events compare days, so one day is start = end. */
internal fun endsBeforeStart(e: EventDetails): Boolean =
    if (e.allDay) e.end.toLocalDate() < e.start.toLocalDate() else e.end < e.start

/**
 * Writes [e] as it was opened: a new event, one occurrence or the following ones at [begin], or the
 * whole event, moved to another calendar when [original]'s calendar changed. Returns the saved id.
 */
internal fun saveEvent(app: App, e: EventDetails, original: EventDetails?, begin: Long, scope: Scope, exdate: String? = null): Long = when {
    e.id == 0L -> app.calendars.save(e, exdate)
    scope != Scope.SERIES -> app.calendars.saveOccurrence(e, begin, scope)
    original != null && e.calendarId != original.calendarId -> app.calendars.moveToCalendar(e)
    else -> app.calendars.save(e)
}

/**
 * Edits event [id] (0 for a new one on [date] at [time], or from [draft]); an occurrence at [begin]
 * is changed in [scope], which keeps it in its series' calendar.
 */
@Composable
fun EditScreen(nav: Nav, app: App, id: Long, date: LocalDate, time: LocalTime?, begin: Long, scope: Scope, draft: IcsEvent?) {
    BackHandler { nav.pop() }
    val settings by app.prefs.settings.collectAsState()
    val typo = LocalTypo.current
    val colors = LocalColors.current
    val context = LocalContext.current
    val f = timeFmt()
    val coroutines = rememberCoroutineScope()
    // The event as stored, once loaded; the calendar it was in decides a move on save.
    val original = remember { mutableStateOf<EventDetails?>(null) }
    val e = remember { mutableStateOf(newEvent(date, time, draft, settings)) }
    val datePick = remember { mutableStateOf<String?>(null) }
    val choose = remember { mutableStateOf<String?>(null) }
    val prompt = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(id) {
        if (id != 0L) withContext(Dispatchers.IO) { loadEvent(app, id, scope, begin) }?.let {
            original.value = it
            e.value = it
        }
    }
    val calendars = produceState(emptyList<CalendarInfo>(), settings.hiddenCalendars) {
        value = withContext(Dispatchers.IO) { loadCalendars(app, settings) }
    }
    // A new event whose calendar can't take it (none set, or gone) goes to the first that can.
    LaunchedEffect(calendars.value) {
        val list = calendars.value
        if (id == 0L && list.isNotEmpty() && list.none { it.id == e.value.calendarId })
            e.value = e.value.copy(calendarId = list.first().id)
    }

    fun save() {
        val ev = e.value
        if (endsBeforeStart(ev)) { error.value = context.getString(R.string.end_before_start); return }
        error.value = null
        coroutines.launch {
            runCatching { withContext(Dispatchers.IO) { saveEvent(app, ev, original.value, begin, scope, draft?.exdate) } }
                .onSuccess {
                    nav.version++
                    nav.pop()
                    // An event edited from its own screen is shown on the view beneath it.
                    if (nav.current is Screen.Event) nav.pop()
                    nav.show(ev, settings.weekStartsMonday)
                }
                .onFailure { t ->
                    error.value = t.message?.let { context.getString(R.string.save_failed_detail, it) }
                        ?: context.getString(R.string.save_failed)
                }
        }
    }

    Page {
        Column(Modifier.fillMaxSize()) {
            ScreenTitle(stringResource(if (id == 0L) R.string.new_event_title else R.string.edit), onBack = { nav.pop() })
            // An existing event shows a placeholder until it loads.
            if (id != 0L && original.value == null) Small("…", Modifier.padding(rowPadH))
            else Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                val title = stringResource(R.string.title_prompt)
                TextRow(
                    e.value.title.ifBlank { title },
                    secondary = if (e.value.title.isBlank()) null else title,
                    fontSize = typo.title,
                ) { prompt.value = "title" }
                EditScreenWhenPart(typo, f, e, datePick, prompt)()
                Rule()
                EditScreenWhatPart(typo, scope != Scope.SERIES, calendars, e, choose, prompt, error, colors)()
            }
            Rule()
            TextRow(stringResource(R.string.save), fontSize = typo.title, onClick = ::save)
            Box(Modifier.windowInsetsPadding(WindowInsets.navigationBars))
        }

        datePick.value?.let { which ->
            val ev = e.value
            DatePick(
                stringResource(if (which == "start") R.string.starts else R.string.ends),
                if (which == "start") ev.start.toLocalDate() else ev.end.toLocalDate(),
                settings.weekStartsMonday,
                onPick = { d ->
                    datePick.value = null
                    e.value = if (which == "start") {
                        // A new start day moves the whole event, keeping its length.
                        val days = ChronoUnit.DAYS.between(ev.start.toLocalDate(), d)
                        ev.copy(start = ev.start.plusDays(days), end = ev.end.plusDays(days))
                    } else ev.copy(end = d.atTime(ev.end.toLocalTime()))
                },
                onDismiss = { datePick.value = null },
            )
        }

        when (choose.value) {
            "calendar", "calendarAll" -> CalendarMenu(
                calendars = calendars.value,
                hiddenCalendars = settings.hiddenCalendars,
                defaultCalendar = settings.defaultCalendar,
                editing = choose.value == "calendarAll",
                onEdit = { choose.value = "calendarAll" },
                onSelect = { e.value = e.value.copy(calendarId = it) },
                onDismiss = { choose.value = null },
            )
            "reminder" -> TextMenu(
                stringResource(R.string.reminder),
                reminderChoices.map { m -> MenuItem(reminderLabel(m)) { e.value = e.value.copy(reminderMinutes = m) } },
                onDismiss = { choose.value = null },
            )
            // Picking the frequency the event already has keeps its rule as it is.
            "repeat" -> TextMenu(
                stringResource(R.string.repeat),
                repeats.map { r ->
                    MenuItem(repeatLabel(r)) {
                        if (r != e.value.repeat) e.value = e.value.copy(repeat = r, rrule = if (r.isEmpty()) "" else "FREQ=$r")
                    }
                },
                onDismiss = { choose.value = null },
            )
        }

        // Keyed so each prompt starts from its own text.
        key(prompt.value) {
            val ev = e.value
            when (val p = prompt.value) {
                "title", "location", "description" -> TextPrompt(
                    stringResource(
                        when (p) { "title" -> R.string.title_prompt; "location" -> R.string.location; else -> R.string.description }
                    ),
                    initial = when (p) { "title" -> ev.title; "location" -> ev.location; else -> ev.description },
                    onDone = { text ->
                        e.value = when (p) {
                            "title" -> e.value.copy(title = text)
                            "location" -> e.value.copy(location = text)
                            else -> e.value.copy(description = text)
                        }
                        prompt.value = null
                    },
                    onCancel = { prompt.value = null },
                )
                // The start time keeps the event's length; the end time is asked for next.
                "startTime", "endTime" -> {
                    val start = p == "startTime"
                    val mask = remember { TimeMask((if (start) ev.start else ev.end).format(DateTimeFormatter.ofPattern("HH:mm"))) }
                    TextPrompt(
                        stringResource(if (start) R.string.start_time else R.string.end_time),
                        initial = mask.text,
                        keyboard = KeyboardType.Number,
                        selectAll = true,
                        normalize = mask::apply,
                        onDone = { text ->
                            TimeMask.parse(text)?.let { t ->
                                val now = e.value
                                if (start) {
                                    val s = now.start.with(t)
                                    e.value = now.copy(start = s, end = s.plus(Duration.between(now.start, now.end)))
                                    prompt.value = "endTime"
                                } else {
                                    e.value = now.copy(end = now.end.with(t))
                                    prompt.value = null
                                }
                            }
                        },
                        onCancel = { prompt.value = null },
                    )
                }
            }
        }
    }
}

/**
 * A month to pick a day from, as a bottom sheet like [TextMenu]'s: arrows step the month, a tap or
 * long press on a day picks it.
 */
@Composable
private fun DatePick(title: String, selected: LocalDate, weekStartsMonday: Boolean, onPick: (LocalDate) -> Unit, onDismiss: () -> Unit) {
    val colors = LocalColors.current
    val typo = LocalTypo.current
    var month by remember { mutableStateOf(YearMonth.from(selected)) }
    BackHandler(onBack = onDismiss)
    Box(Modifier.fillMaxSize().background(colors.bg.copy(alpha = 0.6f)).noRippleClickable(onClick = onDismiss)) {
        val tiles = colors.tiles
        Column(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                .then(if (tiles) Modifier.padding(horizontal = tileGap).clip(RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp)) else Modifier)
                .background(if (tiles) colors.tile else colors.bg)
                .noRippleClickable {}
                .windowInsetsPadding(WindowInsets.navigationBars),
        ) {
            if (tiles) Spacer(Modifier.height(10.dp)) else Rule(color = colors.fg)
            Small(title, Modifier.padding(horizontal = rowPadH).padding(top = 14.dp, bottom = 2.dp), maxLines = 1)
            Row(Modifier.fillMaxWidth().padding(horizontal = rowPadH, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                T("‹", Modifier.noRippleClickable { month = month.minusMonths(1) }, fontSize = typo.title)
                T(month.format(DateTimeFormatter.ofPattern("LLLL yyyy")).lowercase(), Modifier.weight(1f),
                    fontSize = typo.title, textAlign = TextAlign.Center, maxLines = 1)
                T("›", Modifier.noRippleClickable { month = month.plusMonths(1) }, fontSize = typo.title)
            }
            MonthGrid(month, weekStartsMonday, emptySet(), selected, onSelect = onPick, onOpen = onPick)
            Spacer(Modifier.height(8.dp))
        }
    }
}
