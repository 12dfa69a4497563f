/*
 * Defines the closed set of navigation destinations: screens without arguments are singleton
 * objects, and the rest are data classes holding the values their view needs, so destinations
 * compare by value and a when over them can be exhaustive.
 */
package com.syvefen.readerscalendar.ui

import com.syvefen.readerscalendar.data.IcsEvent
import com.syvefen.readerscalendar.data.Scope
import java.time.LocalDate
import java.time.LocalTime
import java.time.YearMonth

/** The in-app navigation destinations. */
sealed class Screen {

    data object Agenda : Screen()

    data object Assistant : Screen()
    data object Calendars : Screen()
    /** A view of one day's events. */
    data class Day(val date: LocalDate) : Screen()
    /**
     * The date default reads the system clock when each instance is built, so otherwise identical
     * Edit values made on different days are unequal.
     */
    data class Edit(
        val id: Long,
        val date: LocalDate = LocalDate.now(),
        val time: LocalTime? = null,
        val begin: Long = 0L,
        val scope: Scope = Scope.SERIES,
        val draft: IcsEvent? = null,
    ) : Screen()
    data class Event(val id: Long, val begin: Long = 0L) : Screen()
    /** Holds the events to import. */
    data class Import(val events: List<IcsEvent>) : Screen()

    /** A week view starting at [start]. */
    data class Week(val start: LocalDate, val workdays: Boolean = false) : Screen()

    /** A view of one month. */
    data class Month(val month: YearMonth) : Screen()

    data object Settings : Screen()
}
