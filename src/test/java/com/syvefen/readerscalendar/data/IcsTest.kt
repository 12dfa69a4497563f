/*
 * Checks parseIcs, which turns iCalendar text into IcsEvent values. Their details hold times as
 * LocalDateTime in the zone passed in, here Tokyo, and their exdate lists the dates a series
 * skips. The ics helper joins blocks with CRLF while the blocks themselves use bare LF, so both
 * line endings are read.
 */
package com.syvefen.readerscalendar.data

import java.time.LocalDateTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class IcsTest {
    private val tokyo = ZoneId.of("Asia/Tokyo")

    private fun t(y: Int, m: Int, d: Int, h: Int, min: Int) = LocalDateTime.of(y, m, d, h, min)
    private fun ics(vararg blocks: String) = (listOf("BEGIN:VCALENDAR") + blocks + "END:VCALENDAR").joinToString("\r\n")

    @Test fun timesZonesAndAlarms() {
        // A custom zone at +02:00 in winter and +03:00 from the last Sunday of March to the last
        // Sunday of October.
        val zone = """BEGIN:VTIMEZONE
TZID:Far Away
BEGIN:DAYLIGHT
DTSTART:19700329T020000
RRULE:FREQ=YEARLY;BYMONTH=3;BYDAY=-1SU
TZOFFSETTO:+0300
END:DAYLIGHT
BEGIN:STANDARD
DTSTART:19701025T030000
RRULE:FREQ=YEARLY;BYMONTH=10;BYDAY=-1SU
TZOFFSETTO:+0200
END:STANDARD
END:VTIMEZONE"""
        val events = parseIcs(ics(zone,
            "BEGIN:VEVENT\nSUMMARY:Team\n  meeting\nDTSTART;TZID=Far Away:20240115T090000\nDURATION:PT30M\n" +
                "BEGIN:VALARM\nTRIGGER:-PT15M\nEND:VALARM\nBEGIN:VALARM\nTRIGGER:-PT5M\nEND:VALARM\nEND:VEVENT",
            "BEGIN:VEVENT\nSUMMARY:Summer\nDTSTART;TZID=Far Away:20240715T090000\nDTEND;TZID=Far Away:20240715T100000\nEND:VEVENT",
            "BEGIN:VEVENT\nSUMMARY:Call\nDTSTART:20240116T120000Z\nDTEND:20240116T130000Z\nEND:VEVENT",
            "BEGIN:VEVENT\nSUMMARY:Float\nDTSTART:20240117T100000\nEND:VEVENT",
            "BEGIN:VEVENT\nSUMMARY:Trip\nDTSTART;VALUE=DATE:20240120\nDTEND;VALUE=DATE:20240122\nEND:VEVENT",
        ), tokyo).map { it.details }
        // Events come out ordered by start, not in their order in the file.
        assertEquals(listOf("Team meeting", "Call", "Float", "Trip", "Summer"), events.map { it.title })
        // 09:00 at +02:00 in winter and +03:00 in summer, seen from Tokyo (+09:00).
        assertEquals(t(2024, 1, 15, 16, 0), events[0].start)
        assertEquals(t(2024, 1, 15, 16, 30), events[0].end)
        // Of the two alarms, 15 and 5 minutes before, the earlier one is kept.
        assertEquals(15, events[0].reminderMinutes)
        assertEquals(t(2024, 7, 15, 15, 0), events[4].start)
        // 12:00Z is 21:00 in Tokyo.
        assertEquals(t(2024, 1, 16, 21, 0), events[1].start)
        // A floating time stays as written and lasts an hour.
        assertEquals(t(2024, 1, 17, 10, 0) to t(2024, 1, 17, 11, 0), events[2].start to events[2].end)
        // The all-day end is the last day, not the day after.
        assertTrue(events[3].allDay)
        // DTEND of 22 January is exclusive, so the last day is the 21st.
        assertEquals(t(2024, 1, 21, 0, 0), events[3].end)
    }

    @Test fun seriesExceptionsAndCancellations() {
        val events = parseIcs(ics(
            "BEGIN:VEVENT\nUID:s\nSUMMARY:Yoga\nDTSTART:20240101T100000Z\nDTEND:20240101T110000Z\n" +
                "RRULE:FREQ=WEEKLY;COUNT=6\nEXDATE:20240108T100000Z\nEND:VEVENT",
            "BEGIN:VEVENT\nUID:s\nRECURRENCE-ID:20240115T100000Z\nSUMMARY:Yoga late\nDTSTART:20240115T140000Z\nEND:VEVENT",
            "BEGIN:VEVENT\nUID:s\nRECURRENCE-ID:20240122T100000Z\nSTATUS:CANCELLED\nSUMMARY:Yoga\nDTSTART:20240122T100000Z\nEND:VEVENT",
            "BEGIN:VEVENT\nUID:x\nSTATUS:CANCELLED\nSUMMARY:Gone\nDTSTART:20240102T100000Z\nEND:VEVENT",
        ), tokyo)
        assertEquals(listOf("Yoga", "Yoga late"), events.map { it.details.title })
        assertEquals("WEEKLY", events[0].details.repeat)
        assertEquals("FREQ=WEEKLY;COUNT=6", events[0].details.rrule)
        // The file's EXDATE and the RECURRENCE-ID of both overrides, the changed one and the
        // cancelled one, are joined with commas; the cancelled event x is dropped entirely.
        assertEquals("20240108T100000Z,20240115T100000Z,20240122T100000Z", events[0].exdate)
        assertEquals(null, events[1].exdate)
    }

    @Test fun notACalendar() {
        assertFalse(looksLikeIcs("Dear all, see you on Monday."))
        assertTrue(looksLikeIcs(ics()))
        // The colon makes this prose look like a property line, yet no event comes out.
        assertEquals(emptyList<IcsEvent>(), parseIcs("Dear all: see you on Monday."))
    }
}
