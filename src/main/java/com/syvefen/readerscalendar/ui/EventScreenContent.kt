/*
 * Shows one calendar event as a composable screen: a title bar, the event's head and body inside a
 * text selection area, and then either Edit and Delete actions or a read-only note. The askEdit
 * and confirmDelete flags come from the caller, are set by the action rows, and open menus that
 * are drawn after the column. For an occurrence of a recurring event, edit and delete go through a
 * scope menu built by scopeItems. Otherwise delete asks for plain confirmation. Every delete
 * increments nav.version and then pops the screen.
 */
package com.syvefen.readerscalendar.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.syvefen.readerscalendar.App
import com.syvefen.readerscalendar.R
import com.syvefen.readerscalendar.data.CalendarInfo
import com.syvefen.readerscalendar.data.EventDetails
import com.syvefen.readerscalendar.data.Occurrence
import com.syvefen.readerscalendar.data.Scope
import java.time.format.DateTimeFormatter

/**
 * occurrence decides whether edit and delete offer a scope menu. first is passed to scopeItems
 * unchanged, and begin goes with id into scoped edits and occurrence deletes. formatter is used
 * only by eventHead.
 */
class EventScreenContent(private val first:Boolean, private val nav:Nav, private val id:Long, private val begin:Long,
    private val occurrence:Boolean, private val app:App, private val event:State<EventDetails?>,
    private val calendars:State<List<CalendarInfo>>, private val typography:ReaderTypography, private val formatter:DateTimeFormatter,
    private val colors:ReaderColors, private val askEdit:MutableState<Boolean>, private val confirmDelete:MutableState<Boolean>,
    private val next:State<Occurrence?>) {

    @Composable
    operator fun invoke() {
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // The next event in the calendar, when there is one, replaces this one on the stack.
            val following = next.value
            // The title action appears only when next holds an occurrence, so onAction does
            // nothing while it is null.
            ScreenTitle(stringResource(R.string.event), onBack = { nav.pop() },
                action = following?.let { stringResource(R.string.next_event) },
                onAction = { following?.let { nav.replace(Screen.Event(it.eventId, it.begin)) } })
            val details = event.value
            // Until the event details load, only an ellipsis is shown.
            if (details != null) {
                // If no calendar matches calendarId, calendar is null and is passed to eventHead
                // as null.
                val calendar = calendars.value.firstOrNull { c -> c.id == details.calendarId }
                // An event that starts and ends on the same local date gets one full weekday date.
                // Otherwise it gets a short start date, a dash and an end date with the year. Both
                // are lowercased.
                val dateText =
                    if (details.start.toLocalDate() == details.end.toLocalDate())
                        details.start.format(DateTimeFormatter.ofPattern("EEEE d MMMM yyyy")).lowercase()
                    else
                        details.start.format(DateTimeFormatter.ofPattern("d MMM")).lowercase() + " – " +
                        details.end.format(DateTimeFormatter.ofPattern("d MMM yyyy")).lowercase()
                val head: @Composable () -> Unit = { eventHead(details, typography, dateText, formatter, calendar, colors) }
                val body: @Composable () -> Unit = { eventBody(details, typography, colors) }
                // weight(1f) gives the content all the height left over, so the rule and action
                // row stay at the bottom.
                Box(Modifier.weight(1f)) {
                    SelectionContainer {
                        eventContent(colors, head, body, details)
                    }
                }
                Rule()
                // Events that are not writable show a note in place of the Edit and Delete
                // actions.
                if (!details.writable)
                    Small(stringResource(R.string.event_read_only),
                        Modifier.padding(horizontal = rowPadH, vertical = 14.dp), maxLines = 3)
                else
                    Row(Modifier.fillMaxWidth()) {
                        Box(Modifier.weight(1f)) {
                            // Occurrences of a recurring event first ask which part of the series to edit
                            TextRow(stringResource(R.string.edit), fontSize = typography.title, onClick = {
                                if (occurrence) askEdit.value = true
                                else nav.push(Screen.Edit(id))
                            })
                        }
                        Box(Modifier.weight(1f)) {
                            TextRow(stringResource(R.string.delete), fontSize = typography.title,
                                onClick = { confirmDelete.value = true })
                        }
                    }
                // This empty box pads the bottom by the navigation bar inset.
                Box(Modifier.windowInsetsPadding(WindowInsets.navigationBars))
            }
            else
                Small("…", Modifier.padding(rowPadH))
        }
        // The menus are placed outside the Column so they are not part of its layout. Picking a
        // scope pushes the editor with that scope and the occurrence's begin.
        if (askEdit.value) {
            TextMenu(stringResource(R.string.edit), scopeItems(first) { scope ->
                nav.push(Screen.Edit(id, begin = begin, scope = scope))
            }, onDismiss = { askEdit.value = false })
        }
        // Choosing SERIES deletes the whole event by id. Any other scope removes only the
        // occurrence at begin.
        if (confirmDelete.value && occurrence) {
            TextMenu(stringResource(R.string.delete), scopeItems(first) { scope ->
                if (scope == Scope.SERIES) app.calendars.delete(id)
                else app.calendars.deleteOccurrence(id, begin, scope)
                nav.version++
                nav.pop()
            }, onDismiss = { confirmDelete.value = false })
        } else if (confirmDelete.value) {
            // delete(id) removes the whole event here. So when the event has a non-empty repeat
            // rule, the message adds the whole-series note. While details are still null, no note
            // is added.
            val details = event.value
            val recurring = details != null && !details.repeat.isNullOrEmpty()
            val message = stringResource(R.string.delete_confirm) + (if (recurring) " " + stringResource(R.string.whole_series) else "")
            TextMenu(message, listOf(MenuItem(stringResource(R.string.delete), action = {
                app.calendars.delete(id)
                nav.version++
                nav.pop()
            })), onDismiss = { confirmDelete.value = false })
        }
    }
}
