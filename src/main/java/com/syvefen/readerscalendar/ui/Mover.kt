/*
 * Applies drag and resize gestures to stored events and bumps the navigation version so screens
 * reload. A change is written at once unless the event repeats; then it is parked in pending,
 * which is observable Compose state. The UI then calls apply with a scope, and dismiss to close
 * the prompt. The applied flag connects those two calls.
 */
package com.syvefen.readerscalendar.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.syvefen.readerscalendar.App
import com.syvefen.readerscalendar.data.Occurrence
import com.syvefen.readerscalendar.data.Scope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Applies drags and resizes of occurrences to the calendar. A change to a single event is written
 * at once; for a repeating event it is held as [pending] until the user picks a [Scope] in [apply]
 * or cancels with [dismiss].
 */
internal class Mover(
    private val app: App,
    private val nav: Nav,
    private val scope: CoroutineScope,
) {
    /**
     * False while a repeating change waits for a scope, true once something was written; dismiss
     * reads it to decide whether a reload is still needed.
     */
    private var applied = false
    var pending by mutableStateOf<Pending?>(null)
        private set

    /** Moves [o] by [days] and [minutes]. Returns false if there is nothing to change or its calendar isn't writable. */
    fun move(o: Occurrence, days: Int, minutes: Int) = change(o, Pending(o.eventId, o.begin, days, minutes))

    /** Moves the end of [o] by [minutes]. Returns false if there is nothing to change or its calendar isn't writable. */
    fun resize(o: Occurrence, minutes: Int) = change(o, Pending(o.eventId, o.begin, 0, 0, minutes))

    private fun change(o: Occurrence, p: Pending): Boolean {
        // A drag that ends where it started writes nothing.
        if (p.days == 0 && p.minutes == 0 && p.endMinutes == 0) return false // Nothing to change.
        // An unknown calendar id gives null, which also counts as not writable.
        if (app.calendars.calendars().find { it.id == o.calendarId }?.writable != true) return false
        if (app.calendars.repeats(o.eventId)) { pending = p; applied = false; return true } // Ask which occurrence(s).
        applied = true
        // A failed write is swallowed, but the version is still bumped, so the screen reloads what
        // is actually stored.
        runCatching { app.calendars.shift(p.id, p.days, p.minutes, p.endMinutes) } // A single event is changed at once...
        nav.version++ // ...and shown right away.
        return true
    }

    /** Writes [p] to the whole series for [Scope.SERIES], otherwise to the occurrences [scope] selects. */
    fun apply(p: Pending, scope: Scope) {
        // Set before the write, so a later dismiss adds no second reload even if the write failed.
        applied = true
        runCatching {
            if (scope == Scope.SERIES) {
                app.calendars.shift(p.id, p.days, p.minutes, p.endMinutes)
            } else {
                app.calendars.shiftOccurrence(p.id, p.begin, p.days, p.minutes, scope, p.endMinutes)
            }
        }
        nav.version++
    }

    /** Whether [p]'s occurrence is the first of its series. */
    fun isFirst(p: Pending): Boolean = app.calendars.isFirst(p.id, p.begin)

    /** Closes the pending change; if nothing was written, bumps [Nav.version] so the occurrence snaps back. */
    fun dismiss() {
        pending = null
        // When the user cancels without applying, this reload moves the dragged occurrence back to
        // its stored place.
        scope.launch { if (!applied) nav.version++ }
    }

    /** A change waiting for a scope: the event [id], the occurrence's [begin], and the shift to apply. */
    class Pending(val id: Long, val begin: Long, val days: Int, val minutes: Int, val endMinutes: Int = minutes) {
        /**
         * endMinutes defaults to minutes, so a move shifts start and end together, while resize
         * builds Pending(id, begin, 0, 0, m), which makes this true.
         */
        val resize get() = days == 0 && minutes == 0
    }
}
