/*
 * A row's click action that opens the event screen for the tapped occurrence, at its begin.
 */
package com.syvefen.readerscalendar.ui

import com.syvefen.readerscalendar.data.Occurrence

internal class AgendaOccurrenceAction(
private val nav: Nav,
private val occurrence: Occurrence,
) : () -> Unit {
    override fun invoke() {
        nav.push(Screen.Event(occurrence.eventId, occurrence.begin))
    }
}
