/*
 * Adapts a CalendarStore to the Book interface: every method passes its arguments unchanged to the
 * wrapped store and returns the store's result, with no caching, checks or state of its own.
 */
package com.syvefen.readerscalendar.data

/** A [CalendarStore] exposed through the [Book] API. */
class StoreBook(private val store: CalendarStore) : Book {

    override fun calendars() = store.calendars()

    override fun occurrences(from: Long, to: Long, hidden: Set<Long>) =
        store.occurrences(from, to, hidden)

    override fun event(id: Long, begin: Long) = store.event(id, begin)

    override fun repeats(id: Long) = store.repeats(id)

    override fun isFirst(id: Long, begin: Long) = store.isFirst(id, begin)

    override fun save(e: EventDetails) = store.save(e)

    /**
     * The scope argument is passed straight through, so the store alone decides how far an edit to
     * one occurrence reaches.
     */
    override fun saveOccurrence(e: EventDetails, begin: Long, scope: Scope) =
        store.saveOccurrence(e, begin, scope)

    override fun moveToCalendar(e: EventDetails) = store.moveToCalendar(e)

    override fun delete(id: Long) = store.delete(id)

    override fun deleteOccurrence(id: Long, begin: Long, scope: Scope) =
        store.deleteOccurrence(id, begin, scope)
}
