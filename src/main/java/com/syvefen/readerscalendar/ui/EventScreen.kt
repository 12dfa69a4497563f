package com.syvefen.readerscalendar.ui

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import com.syvefen.readerscalendar.App
import com.syvefen.readerscalendar.data.CalendarInfo
import com.syvefen.readerscalendar.data.EventDetails
import com.syvefen.readerscalendar.data.Occurrence
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * One event, or one occurrence of a repeating event when [begin] is given: its details, edit and
 * delete, and a step to the next event. Everything reloads when [Nav.version] changes.
 */
@Composable
fun EventScreen(nav: Nav, app: App, id: Long, begin: Long) {
    BackHandler { nav.pop() }
    val settings by app.prefs.settings.collectAsState()
    val event = produceState<EventDetails?>(null, nav.version) {
        value = withContext(Dispatchers.IO) { loadEvent(app, id, begin) }
    }
    val calendars = produceState(emptyList<CalendarInfo>(), nav.version) {
        value = withContext(Dispatchers.IO) { eventCalendars(app) }
    }
    // Opened at an occurrence of a repeating event, edit and delete first ask for the scope; the
    // first occurrence has no "following" apart from the whole series.
    val series by produceState(false to false, nav.version) {
        value = withContext(Dispatchers.IO) {
            val occurrence = begin != 0L && app.calendars.repeats(id)
            occurrence to (occurrence && app.calendars.isFirst(id, begin))
        }
    }
    val next = produceState<Occurrence?>(null, event.value, settings.hiddenCalendars) {
        val details = event.value
        value = if (details == null) null
        else withContext(Dispatchers.IO) { nextOccurrence(app, details, settings.hiddenCalendars) }
    }
    val askEdit = remember { mutableStateOf(false) }
    val confirmDelete = remember { mutableStateOf(false) }
    val content = EventScreenContent(series.second, nav, id, begin, series.first, app, event, calendars,
        LocalTypo.current, timeFmt(), LocalColors.current, askEdit, confirmDelete, next)
    Page { content() }
}
