/*
 * Declares the event store's contract: reading occurrences in a range without the hidden
 * calendars, one event's details and the calendars; saving and deleting whole events; and, for
 * repeating events, changing or deleting one occurrence within a scope. An occurrence is addressed
 * by its event id plus its begin time.
 */
package com.syvefen.readerscalendar.data

/**
 * Where the events and calendars are read from and written to.
 */
interface Book {
    fun occurrences(from: Long, to: Long, hidden: Set<Long>): List<Occurrence>
    fun event(id: Long, begin: Long): EventDetails?
    fun calendars(): List<CalendarInfo>
    fun save(event: EventDetails): Long
    fun delete(id: Long)

    /** Whether the event repeats. */
    fun repeats(id: Long): Boolean

    /** Whether the occurrence starting at [begin] is the first one of the event. */
    fun isFirst(id: Long, begin: Long): Boolean

    /**
     * Saves [occurrence] as a change to the occurrence that starts at [begin], within [scope].
     */
    fun saveOccurrence(occurrence: EventDetails, begin: Long, scope: Scope): Long

    /**
     * Deletes the occurrence that starts at [begin], within [scope].
     */
    fun deleteOccurrence(id: Long, begin: Long, scope: Scope)

    /**
     * Moves the event to the calendar it names.
     */
    fun moveToCalendar(event: EventDetails): Long
}
