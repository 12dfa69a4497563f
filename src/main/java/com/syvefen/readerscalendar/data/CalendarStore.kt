/*
 * Pure helpers over occurrence lists, calendar lists and recurrence text, keeping no state of
 * their own. Stepping to the next occurrence sorts a copy by readingOrder and compares against it,
 * so one order decides both position and succession. Calendar picking filters and sorts without
 * changing the input lists. Exception-date shifting parses each entry on its own, moves it on the
 * device's wall clock and writes it back in the form it came in.
 */
package com.syvefen.readerscalendar.data

import android.content.Context
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/** The reading order of occurrences: by begin, all-day ones first, then by event id. */
val readingOrder: Comparator<Occurrence> =
    compareBy<Occurrence> { it.begin }.thenByDescending { it.allDay }.thenBy { it.eventId }

/** The occurrence that comes directly after the one of [eventId] starting at [start]. If that one
 * is no longer there, a stand-in with the given [allDay] takes its place. Null after the last. */
fun List<Occurrence>.after(
    eventId: Long,
    start: Long,
    allDay: Boolean,
): Occurrence? {
    // Sorting a copy on each call means the receiver need not be ordered beforehand.
    val ordered = sortedWith(readingOrder)
    // When no occurrence matches both id and begin, a reference built from eventId, start and
    // allDay still marks the position to step past.
    val reference =
        ordered.firstOrNull { it.eventId == eventId && it.begin == start }
            ?: Occurrence(eventId, 0, "", start, start, allDay, null)
    // Strictly greater, so the reference itself is skipped: with occurrences at begin 100 for ids
    // 5 and 7, neither all-day, after(5, 100, false) yields id 7; an empty list gives null.
    return ordered.firstOrNull { readingOrder.compare(it, reference) > 0 }
}

/**
 * The calendars an event can belong to: writable ones only, with the hidden ones moved to the end.
 */
fun List<CalendarInfo>.forAnEvent(hidden: Set<Long>): List<CalendarInfo> =
    filter { it.writable }.sortedWith(compareBy<CalendarInfo> { it.id in hidden })

/** The calendars that are not hidden, keeping [current] even when it is hidden. Falls back to all
 * of [calendars] when none would be left. */
fun calendarsListedFirst(
    calendars: List<CalendarInfo>,
    hidden: Set<Long>,
    current: Long,
): List<CalendarInfo> = calendars.filter { it.id !in hidden || it.id == current }.ifEmpty { calendars }

/** A summary of the recurrence rule's frequency: blank, DAILY, WEEKLY, MONTHLY, YEARLY or OTHER. */
fun repeatOf(rrule: String?): String {
    if (rrule.isNullOrBlank()) return ""
    // Matched by substring in this order, so "FREQ=DAILY;INTERVAL=2" yields DAILY.
    return when {
        "FREQ=DAILY" in rrule -> "DAILY"
        "FREQ=WEEKLY" in rrule -> "WEEKLY"
        "FREQ=MONTHLY" in rrule -> "MONTHLY"
        "FREQ=YEARLY" in rrule -> "YEARLY"
        else -> "OTHER"
    }
}

/** Move a comma-separated list of exception dates by [days] and [minutes], counted on the device's
 * local clock. Entries that cannot be parsed are kept as they are. */
fun shiftedExdates(
    exdate: String,
    days: Int,
    minutes: Int,
): String {
    if (days == 0 && minutes == 0) return exdate
    // A zone id may lead the list, separated by ';'.
    val tzPrefix = exdate.indexOf(';').takeIf { it > 0 }?.let { exdate.substring(0, it) }
    val dates = if (tzPrefix == null) exdate else exdate.substring(tzPrefix.length + 1)
    val savedZone = ZoneId.systemDefault()
    // A prefix that is not a valid zone id falls back to the device zone, yet it is still written
    // back on return.
    val savedTz = tzPrefix?.let { runCatching { ZoneId.of(it) }.getOrNull() } ?: savedZone
    val basic = DateTimeFormatter.BASIC_ISO_DATE
    val dateTime = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss")

    fun plus(value: String): String =
        when {
            // Date-only entries move by days alone; minutes are ignored.
            value.length == 8 -> {
                val date = LocalDate.parse(value, basic)
                date.plusDays(days.toLong()).format(basic)
            }
            // UTC entries are shifted on the local clock, so with no clock change in between, a
            // time ending T090000Z plus 30 minutes ends T093000Z.
            value.endsWith("Z") -> {
                var instant = LocalDateTime.parse(value.dropLast(1), dateTime)
                instant =
                    instant.atZone(ZoneOffset.UTC).withZoneSameInstant(savedZone).toLocalDateTime()
                instant =
                    instant.plusDays(days.toLong()).plusMinutes(minutes.toLong())
                instant.atZone(savedZone).withZoneSameInstant(ZoneOffset.UTC)
                    .format(dateTime) + "Z"
            }
            else -> {
                // Times in the list's zone are shifted on the local clock and written back in that zone.
                var instant = LocalDateTime.parse(value, dateTime)
                instant = instant.atZone(savedTz).withZoneSameInstant(savedZone).toLocalDateTime()
                instant = instant.plusDays(days.toLong()).plusMinutes(minutes.toLong())
                instant.atZone(savedZone).withZoneSameInstant(savedTz).toLocalDateTime()
                    .format(dateTime)
            }
        }
    // Each entry is trimmed; one that fails to parse is kept trimmed but otherwise unchanged, so
    // one bad entry never drops the rest.
    val shifted = dates.split(",").joinToString(",") { value -> runCatching { plus(value.trim()) }.getOrDefault(value.trim()) }
    return tzPrefix?.let { "$it;$shifted" } ?: shifted
}

/**
 * Whether the access level grants the right to change an event: CONTRIBUTOR (500) upwards.
 */
fun takesChanges(accessLevel: Int): Boolean = accessLevel >= 500

/** The app's store over Android's calendar provider. */
class CalendarStore(private val context: Context) {
    fun hasPermission(): Boolean = TODO()
    fun calendars(): List<CalendarInfo> = TODO()
    fun occurrences(beginMillis: Long, endMillis: Long, hidden: Set<Long>): List<Occurrence> = TODO()
    fun event(id: Long, instanceBegin: Long): EventDetails? = TODO()
    fun repeats(id: Long): Boolean = TODO()
    fun isFirst(id: Long, begin: Long): Boolean = TODO()
    fun save(event: EventDetails): Long = TODO()
    fun saveOccurrence(event: EventDetails, begin: Long, scope: Scope): Long = TODO()
    fun moveToCalendar(event: EventDetails): Long = TODO()
    fun delete(id: Long): Unit = TODO()
    fun deleteOccurrence(id: Long, begin: Long, scope: Scope): Unit = TODO()
    fun shift(id: Long, days: Int, minutes: Int, endMinutes: Int): Unit = TODO()
    fun shiftOccurrence(id: Long, begin: Long, days: Int, minutes: Int, scope: Scope, endMinutes: Int): Unit = TODO()
    fun next(details: EventDetails, hidden: Set<Long>): Occurrence? = TODO()
    fun holding(events: List<EventDetails>): List<CalendarInfo?> = TODO()
}
