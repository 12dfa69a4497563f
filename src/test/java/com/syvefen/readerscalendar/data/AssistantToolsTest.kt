/*
 * Calls AssistantTools by tool name with JSON arguments, over a StoreBook on the store from
 * calendarStore(), and checks both the returned ToolResult and what the store holds afterwards.
 * The host answers every confirmation with its yes flag and records each Proposal it is shown, so
 * tests can count the prompts and read their scopes. Its text hooks return raw values, which keeps
 * messages predictable. Event ids come from find_events, and times are read back through
 * store.occurrences in the default zone.
 */
package com.syvefen.readerscalendar.data

import android.app.Application
import android.content.ContentUris
import android.content.ContentValues
import android.provider.CalendarContract.Calendars
import androidx.test.core.app.ApplicationProvider
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AssistantToolsTest {
    private val store = calendarStore()
    private val host = object : AssistantHost {
        var yes = true
        val asked = mutableListOf<Proposal>()
        override val hiddenCalendars = emptySet<Long>()
        // fillRules expects this value of 10 on events created without reminder_minutes.
        override val defaultReminder = 10
        override val defaultCalendar = 1L
        override fun reminderText(minutes: Int?) = "$minutes"
        override fun whenText(start: LocalDateTime, end: LocalDateTime, allDay: Boolean) = "$start $end $allDay"
        override fun repeatText(rule: String) = rule
        // Records the proposal before answering, so a refused change still counts in asked.
        override suspend fun confirm(proposal: Proposal) = yes.also { asked += proposal }
        override fun did(done: Done) {}
        override fun show(date: LocalDate, view: String) {}
    }
    private val tools = AssistantTools(StoreBook(store), host)

    /**
     * Blocks the test thread until the tool call ends.
     */
    private fun call(name: String, args: String) = runBlocking { tools.call(name, Json.parseToJsonElement(args).jsonObject) }
    /**
     * Parses the find_events text as JSON and takes the id of each entry in its events array, for
     * example e1, e2 and e3 for a three-day daily series.
     */
    private fun ids(from: String, to: String) = Json.parseToJsonElement(call("find_events", """{"start":"$from","end":"$to"}""").text)
        .jsonObject["events"]!!.jsonArray.map { it.jsonObject["id"]!!.jsonPrimitive.content }
    private fun ms(day: String) = LocalDate.parse(day).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
    /** The titles and start hours from [from] to the day after. */
    private fun shown(from: String, days: Long = 3) = store.occurrences(ms(from), ms(from) + days * 86_400_000 - 1, emptySet())
        .map { "${it.title} " + Instant.ofEpochMilli(it.begin).atZone(ZoneId.systemDefault()).toLocalTime() }

    @Test fun idsAndScopes() {
        // A lowercase rule with an rrule: prefix is accepted.
        assertFalse(call("create_event", """{"title":"Yoga","start":"2024-01-01T09:00","repeat":"rrule:freq=daily;count=3"}""").isError)
        assertEquals(listOf("e1", "e2", "e3"), ids("2024-01-01", "2024-01-03"))
        call("get_event", """{"event":"e9"}""").text.let { assertTrue(it, it.startsWith("no event with the id")) }
        // A repeating event is not changed until the scope is said.
        assertTrue(call("update_event", """{"event":"e2","title":"Hot yoga"}""").text.startsWith("this event repeats"))
        assertFalse(call("update_event", """{"event":"e2","title":"Hot yoga","scope":"this"}""").isError)
        // From the first occurrence on is the whole series.
        assertFalse(call("update_event", """{"event":"e1","start":"2024-01-01T10:00","scope":"following"}""").isError)
        assertEquals(listOf(Scope.THIS, Scope.SERIES), host.asked.map { it.scope })
        // The series moved to 10:00 on 1 and 3 January, while the occurrence changed with scope
        // this keeps 09:00 and its new title.
        assertEquals(listOf("Yoga 10:00", "Hot yoga 09:00", "Yoga 10:00"), shown("2024-01-01"))
        // A move to another account's calendar of the same name is a change too.
        val work = ContentUris.parseId(ApplicationProvider.getApplicationContext<Application>().contentResolver.insert(
            Calendars.CONTENT_URI, ContentValues().apply {
                put(Calendars.CALENDAR_DISPLAY_NAME, "Personal"); put(Calendars.ACCOUNT_NAME, "work")
                put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER)
            })!!)
        call("create_event", """{"title":"Tea","start":"2024-01-05T15:00"}""")
        assertFalse(call("update_event", """{"event":"${ids("2024-01-05", "2024-01-05")[0]}","calendar":"c$work"}""").isError)
        assertEquals(listOf(work), store.occurrences(ms("2024-01-05"), ms("2024-01-06") - 1, emptySet()).map { it.calendarId })
    }

    @Test fun fillRules() {
        // Each pair holds the arguments and the start of the expected error text; the loop
        // requires both isError and that prefix.
        val refused = listOf(
            """{"title":"X","start":"2024-02-03","all_day":false}""" to "an event at set hours needs its start time",
            """{"title":"X","start":"2024-02-03T10:00","end":"2024-02-03T09:00"}""" to "the end is before the start",
            """{"title":" ","start":"2024-02-03T10:00"}""" to "a title is needed",
            """{"title":"X","start":"2024-02-03T10:00","repeat":"FREQ=HOURLY"}""" to "'FREQ=HOURLY' is not a rule",
            """{"title":"X","start":"2024-02-03T10:00","repeat":"FREQ=WEEKLY;FREQ=DAILY"}""" to "'FREQ=WEEKLY;FREQ=DAILY' is not a rule",
            """{"title":"X","start":"2024-02-03T10:00","reminder_minutes":"soon"}""" to "reminder_minutes is a number",
            """{"title":"X","start":"2024-02-03T10:00","calendar":"Holidays"}""" to "the calendar 'Holidays' is read-only",
            """{"title":"X"}""" to "start is needed",
        )
        for ((args, why) in refused) call("create_event", args).let { assertTrue(it.text, it.isError && it.text.startsWith(why)) }
        call("create_event", """{"title":"Fair","start":"2024-02-03"}""")
        call("create_event", """{"title":"Talk","start":"2024-02-03T10:00","reminder_minutes":-1,"calendar":"c1"}""")
        // 3 February 2024 is a Saturday, so the weekly club has an occurrence in the one-day
        // window.
        call("create_event", """{"title":"Club","start":"2024-02-03T18:00","repeat":"FREQ=WEEKLY;BYDAY=SA,-1FR"}""")
        assertEquals(listOf("Fair 00:00", "Talk 10:00", "Club 18:00"), shown("2024-02-03", 1))
        // A begin of 0 reads each event as stored rather than as a single occurrence, as in the
        // store tests.
        val events = store.occurrences(ms("2024-02-03"), ms("2024-02-04") - 1, emptySet()).map { store.event(it.eventId, 0)!! }
        // A bare day makes a whole-day event of that day, a time one hour; the default reminder unless -1.
        assertEquals(listOf(true to LocalDate.parse("2024-02-03").atStartOfDay(), false to LocalDateTime.parse("2024-02-03T11:00"),
            false to LocalDateTime.parse("2024-02-03T19:00")), events.map { it.allDay to it.end })
        // Talk asked for -1 and has no reminder; the others took the host's default of 10.
        assertEquals(listOf(10, null, 10), events.map { it.reminderMinutes })
    }

    @Test fun aRefusalWritesNothing() {
        call("create_event", """{"title":"Lunch","start":"2024-03-01T12:00"}""")
        // From here every confirm answers no, but each proposal is still recorded.
        host.yes = false
        assertTrue(call("update_event", """{"event":"${ids("2024-03-01", "2024-03-01")[0]}","title":"Dinner"}""").isError)
        assertTrue(call("delete_event", """{"event":"${ids("2024-03-01", "2024-03-01")[0]}"}""").isError)
        // Both changes were put to the host and refused, and Lunch is unchanged.
        assertEquals(2, host.asked.size)
        assertEquals(listOf("Lunch 12:00"), shown("2024-03-01", 1))
    }
}
