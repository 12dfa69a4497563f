/*
 * Keeps the app's screen stack as Compose state, along with a data version counter and a one-shot
 * reveal request. push, replace, pop and home change the stack and always clear reveal first. show
 * instead rewrites or extends the stack directly so it can point the current screen at an event's
 * date, then sets reveal last.
 */
package com.syvefen.readerscalendar.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.syvefen.readerscalendar.data.EventDetails
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth

/**
 * App navigation: the stack of [Screen]s, a [version] bumped when calendar data changes, and a pending [reveal].
 */
class Nav {

    /**
     * Starts with the agenda, and pop and home never remove the last screen, so current always has
     * an element.
     */
    val stack = mutableStateListOf<Screen>(Screen.Agenda)
    /** Bumped whenever calendar data changes, so screens reload. **/
    var version by mutableIntStateOf(0)
    /** The revealing instruction, when pending. **/
    var reveal by mutableStateOf<Reveal?>(null)

    /** The current screen to show. **/
    val current get() = stack.last()

    /** Always adds the given screen atop the stack. **/
    fun push(s: Screen) { reveal = null; stack.add(s) }
    /** Always replaces the current screen atop the stack. **/
    fun replace(s: Screen) { reveal = null; stack[stack.size - 1] = s }
    /** Removes the top screen unless it's the last one. **/
    fun pop() { reveal = null; if (stack.size > 1) stack.removeAt(stack.size - 1) }
    /** Pops back to the first screen. **/
    fun home() { reveal = null; while (stack.size > 1) stack.removeAt(stack.size - 1) }

    /**
     * Brings [e]'s date into view on the current screen (opening its day from the agenda when it's outside
     * the next 60 days) and asks the screen to reveal it. [weekStartsMonday] picks where a moved full week starts.
     */
    fun show(e: EventDetails, weekStartsMonday: Boolean) {
        val date = e.start.toLocalDate()
        val i = stack.size - 1 // Index of the top screen.
        when (val t = current) {
            is Screen.Week ->
                if (t.workdays && (date.dayOfWeek == DayOfWeek.SATURDAY || date.dayOfWeek == DayOfWeek.SUNDAY))
                    // A weekend date on a workdays-only week switches to a full week, always
                    // passing true whatever weekStartsMonday says.
                    stack[i] = Screen.Week(weekStart(date, true), false) // Switch to the full week to include the weekend.
                else if (date !in t.start..t.start.plusDays(6)) // Update the week horizon to the one having the event.
                    // The range covers seven days from start, even in workdays mode. A workdays
                    // week keeps the true start flag, while a full week follows the user's
                    // setting.
                    stack[i] = Screen.Week(weekStart(date, if (t.workdays) true else weekStartsMonday), t.workdays)
            is Screen.Day ->
                if (t.date != date) // Update the day horizon to the one having the event.
                    stack[i] = Screen.Day(date)
            is Screen.Month ->
                if (t.month != YearMonth.from(date)) // Update the month horizon to the one having the event.
                    stack[i] = Screen.Month(YearMonth.from(date))
            Screen.Agenda ->
                if (date !in LocalDate.now()..LocalDate.now().plusDays(59)) // Outside the agenda's range...
                    // This pushes rather than replaces, so back returns to the agenda.
                    stack.add(Screen.Day(date)) // ...open the event's day on top.
            else -> {} // Other screens stay as they are.
        }
        // An all-day event carries a null time, so only the date is revealed.
        reveal = Reveal(date, if (e.allDay) null else e.start.toLocalTime())
    }
}
