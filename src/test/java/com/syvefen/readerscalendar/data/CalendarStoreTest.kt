/*
 * Exercises CalendarStore against the provider set up by Phone.prepare(), with the default zone
 * switched to New York for each test and restored afterwards. calendarStore() is also used by the
 * assistant tool tests. Events are saved as EventDetails and read back either as details through
 * event(id, begin) or as occurrences within a millisecond window. week() formats those occurrences
 * relative to a base id, so new ids can be checked by their offset. The tests cover single and
 * all-day events, series with hidden calendars and exception dates, and changing, shifting or
 * deleting occurrences in each Scope.
 */
package com.syvefen.readerscalendar.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Phone

/** A store on the calendar provider stand-in, registered as on the phone. */
fun calendarStore(): CalendarStore {
    // The provider must be prepared before the store is built on the application context.
    Phone.prepare()
    return CalendarStore(ApplicationProvider.getApplicationContext<Application>())
}

@RunWith(RobolectricTestRunner::class)
class CalendarStoreTest {
    /**
     * Taken when the instance is built, before setUp changes the zone, so tearDown restores the
     * zone the JVM had.
     */
    private val saved = TimeZone.getDefault()
    private lateinit var store: CalendarStore

    // A zone behind UTC, so that all-day days and local days differ.
    @Before fun setUp() { TimeZone.setDefault(TimeZone.getTimeZone("America/New_York")); store = calendarStore() }
    @After fun tearDown() = TimeZone.setDefault(saved)

    private fun at(day: Int, hour: Int, minute: Int = 0) = LocalDateTime.of(2024, 1, day, hour, minute)
    private fun ms(t: LocalDateTime) = t.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
    private fun local(ms: Long) = Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalDateTime()
    /**
     * Saves a 09:00–10:00 event on 1 January 2024 in calendar 1, repeating by [rule], and returns
     * the saved id.
     */
    private fun daily(rule: String) = store.save(EventDetails(calendarId = 1, title = "Run", start = at(1, 9), end = at(1, 10), rrule = rule, repeat = repeatOf(rule)))

    /** The first week of January as "id day hh:mm-hh:mm" lines, ids counted from [base]. */
    private fun week(base: Long, hidden: Set<Long> = emptySet()) = store.occurrences(ms(at(1, 0)), ms(at(8, 0)), hidden).map {
        "${it.eventId - base} ${local(it.begin).dayOfMonth} ${local(it.begin).toLocalTime()}-${local(it.end).toLocalTime()}"
    }

    @Test fun saveReadBackAndHolding() {
        assertTrue(store.hasPermission())
        assertEquals(listOf("Personal" to true, "Holidays" to false), store.calendars().map { it.name to it.writable })
        val e = EventDetails(calendarId = 1, title = "Dentist", start = at(3, 9), end = at(3, 10), location = "Main St", reminderMinutes = 10)
        val id = store.save(e)
        assertEquals(e.copy(id = id), store.event(id, 0))
        // Saving with the id set updates the same event, and a null reminder removes it.
        store.save(e.copy(id = id, title = "Doctor", reminderMinutes = null))
        assertEquals(e.copy(id = id, title = "Doctor", reminderMinutes = null), store.event(id, 0))
        // An all-day event of two days takes both local days.
        val trip = EventDetails(calendarId = 1, title = "Trip", allDay = true, start = at(5, 0), end = at(6, 0))
        val tripId = store.save(trip)
        assertEquals(trip.copy(id = tripId), store.event(tripId, 0))
        assertEquals(listOf("0 3 09:00-10:00", "${tripId - id} 5 00:00-00:00"), week(id))
        // The stored trip ends on 6 January, but its occurrence ends at 00:00 on 7 January local,
        // so the whole last day is covered.
        assertEquals(at(7, 0), local(store.occurrences(ms(at(5, 0)), ms(at(5, 1)), emptySet()).single().end))
        // holding gives the calendar that already holds an equal event, or null; the copy moved to
        // 4 January has none.
        assertEquals(listOf("Personal", null), store.holding(listOf(trip, trip.copy(start = at(4, 0)))).map { it?.name })
    }

    @Test fun repeatsHiddenAndNext() {
        val id = daily("FREQ=DAILY;COUNT=3")
        val holiday = store.save(EventDetails(calendarId = 2, title = "Holiday", allDay = true, start = at(1, 0), end = at(1, 0)))
        // The all-day holiday in calendar 2 sorts first at 00:00, and hiding calendar 2 drops it.
        assertEquals(listOf("${holiday - id} 1 00:00-00:00", "0 1 09:00-10:00", "0 2 09:00-10:00", "0 3 09:00-10:00"), week(id))
        assertEquals(listOf("0 1 09:00-10:00", "0 2 09:00-10:00", "0 3 09:00-10:00"), week(id, setOf(2L)))
        assertTrue(store.repeats(id) && store.isFirst(id, ms(at(1, 9))) && !store.isFirst(id, ms(at(2, 9))))
        // A begin time picks out that occurrence, with its start and end on its own day.
        val second = store.event(id, ms(at(2, 9)))!!
        assertEquals(at(2, 9) to at(2, 10), second.start to second.end)
        assertEquals(ms(at(3, 9)), store.next(second, emptySet())?.begin)
        // Under COUNT=3 the third occurrence is the last, so it has no next.
        assertNull(store.next(store.event(id, ms(at(3, 9)))!!, emptySet()))
        assertEquals(false, store.event(holiday, 0)?.writable)
        // An imported series keeps the exception dates of its file.
        val swim = parseIcs("BEGIN:VCALENDAR\nBEGIN:VEVENT\nUID:s\nSUMMARY:Swim\nDTSTART:20240101T120000Z\nDTEND:20240101T130000Z\n" +
            "RRULE:FREQ=DAILY;COUNT=3\nEXDATE:20240102T120000Z\nEND:VEVENT\nEND:VCALENDAR").single()
        // 12:00Z is 07:00 in New York, so the exception on 2 January removes that day and leaves
        // the 1st and 3rd.
        val swimId = store.save(swim.details.copy(calendarId = 1), swim.exdate)
        assertEquals(listOf(1, 3), week(swimId).filter { it.startsWith("0 ") }.map { it.split(' ')[1].toInt() })
    }

    @Test fun saveOccurrenceInEachScope() {
        val id = daily("FREQ=DAILY;COUNT=5")
        val moved = store.saveOccurrence(store.event(id, ms(at(2, 9)))!!.copy(start = at(2, 11), end = at(2, 12)), ms(at(2, 9)), Scope.THIS)
        val later = store.saveOccurrence(store.event(id, ms(at(4, 9)))!!.copy(title = "Later"), ms(at(4, 9)), Scope.FOLLOWING)
        // Scope THIS detaches the occurrence into its own event with no rule.
        assertEquals("", store.event(moved, 0)?.rrule)
        assertEquals("Later", store.event(later, 0)?.title)
        // Five in all still: the new series counts what was left.
        assertEquals(listOf("0 1 09:00-10:00", "${moved - id} 2 11:00-12:00", "0 3 09:00-10:00", "${later - id} 4 09:00-10:00",
            "${later - id} 5 09:00-10:00"), week(id))
        // The series moves an hour as its third occurrence did; the second stays out.
        store.saveOccurrence(store.event(id, ms(at(3, 9)))!!.copy(start = at(3, 10), end = at(3, 11)), ms(at(3, 9)), Scope.SERIES)
        assertEquals(listOf("0 1 10:00-11:00", "${moved - id} 2 11:00-12:00", "0 3 10:00-11:00", "${later - id} 4 09:00-10:00",
            "${later - id} 5 09:00-10:00"), week(id))
    }

    @Test fun deleteAndShiftOccurrences() {
        val id = daily("FREQ=DAILY")
        store.deleteOccurrence(id, ms(at(2, 9)), Scope.THIS)
        // A day and half an hour later, half an hour longer: the exception date moves along.
        store.shift(id, 1, 30, 60)
        store.shiftOccurrence(id, ms(at(4, 9, 30)), 0, 60, Scope.THIS, 90)
        store.deleteOccurrence(id, ms(at(6, 9, 30)), Scope.FOLLOWING)
        val one = store.occurrences(ms(at(4, 0)), ms(at(5, 0)), emptySet()).single { it.eventId != id }.eventId
        // After the shift the series runs 09:30–11:00 from 2 January. 3 January stays out under
        // the moved exception, 4 January is its own event at 10:30–12:30, and the series stops
        // after 5 January.
        assertEquals(listOf("0 2 09:30-11:00", "${one - id} 4 10:30-12:30", "0 5 09:30-11:00"), week(id))
        store.shiftOccurrence(id, ms(at(5, 9, 30)), 0, 30, Scope.FOLLOWING, 30)
        // Ids are dropped here, so only days and times are compared; 5 January is now 10:00–11:30.
        assertEquals(listOf("2 09:30-11:00", "4 10:30-12:30", "5 10:00-11:30"), week(id).map { it.substringAfter(' ') })
        store.deleteOccurrence(id, ms(at(2, 9, 30)), Scope.FOLLOWING)
        // Deleting following from the first occurrence removes the whole event.
        assertNull(store.event(id, 0))
    }
}
