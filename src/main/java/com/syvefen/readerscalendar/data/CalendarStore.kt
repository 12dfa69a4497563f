/*
 * Pure helpers over occurrence lists, calendar lists and recurrence text, keeping no state of
 * their own. Stepping to the next occurrence sorts a copy by readingOrder and compares against it,
 * so one order decides both position and succession. Calendar picking filters and sorts without
 * changing the input lists. Exception-date shifting parses each entry on its own, moves it on the
 * device's wall clock and writes it back in the form it came in. The CalendarStore at the end reads
 * and writes Android's calendar provider through them.
 */
package com.syvefen.readerscalendar.data

import android.Manifest
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events
import android.provider.CalendarContract.Instances
import android.provider.CalendarContract.Reminders
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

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
    val deviceZone = ZoneId.systemDefault()
    // A prefix that is not a valid zone id falls back to the device zone, yet it is still written
    // back on return.
    val listZone = tzPrefix?.let { runCatching { ZoneId.of(it) }.getOrNull() } ?: deviceZone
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
                var time = LocalDateTime.parse(value.dropLast(1), dateTime)
                time =
                    time.atZone(ZoneOffset.UTC).withZoneSameInstant(deviceZone).toLocalDateTime()
                time =
                    time.plusDays(days.toLong()).plusMinutes(minutes.toLong())
                time.atZone(deviceZone).withZoneSameInstant(ZoneOffset.UTC)
                    .format(dateTime) + "Z"
            }
            else -> {
                // Times in the list's zone are shifted on the local clock and written back in that zone.
                var time = LocalDateTime.parse(value, dateTime)
                time = time.atZone(listZone).withZoneSameInstant(deviceZone).toLocalDateTime()
                time = time.plusDays(days.toLong()).plusMinutes(minutes.toLong())
                time.atZone(deviceZone).withZoneSameInstant(listZone).toLocalDateTime()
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

/**
 * The app's store over Android's calendar provider. Times go in and out on the device's clock,
 * with an occurrence addressed by its event id and the begin its [Occurrence] carries. All-day
 * events are kept by the provider at UTC midnights and are shown at the local ones; their
 * [EventDetails.end] is their last day, where the provider's end is the day after.
 */
class CalendarStore(private val context: Context) {
    private val resolver get() = context.contentResolver
    private val zone get() = ZoneId.systemDefault()

    fun hasPermission(): Boolean =
        listOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
            .all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    fun calendars(): List<CalendarInfo> =
        rows(Calendars.CONTENT_URI, arrayOf(Calendars._ID, Calendars.CALENDAR_DISPLAY_NAME, Calendars.ACCOUNT_NAME, Calendars.CALENDAR_ACCESS_LEVEL)) {
            CalendarInfo(it.getLong(0), it.getString(1).orEmpty(), it.getString(2).orEmpty(), takesChanges(it.getInt(3)))
        }

    /** The occurrences that touch the range, without the [hidden] calendars, in reading order. */
    fun occurrences(beginMillis: Long, endMillis: Long, hidden: Set<Long>): List<Occurrence> =
        // A day more on each side finds the all-day ones whose UTC day is off the local one.
        rows(instances(beginMillis - DAY, endMillis + DAY), arrayOf(Instances.EVENT_ID, Instances.CALENDAR_ID, Instances.TITLE,
            Instances.BEGIN, Instances.END, Instances.ALL_DAY, Instances.EVENT_LOCATION, Instances.DISPLAY_COLOR)) {
            val allDay = it.getInt(5) != 0
            Occurrence(it.getLong(0), it.getLong(1), it.getString(2).orEmpty(), shown(it.getLong(3), allDay),
                shown(it.getLong(4), allDay), allDay, it.getString(6), it.getInt(7))
        }.filter { it.calendarId !in hidden && it.begin <= endMillis && it.end >= beginMillis }.sortedWith(readingOrder)

    /** The event [id]: the series itself for [instanceBegin] 0, else its occurrence at that begin. */
    fun event(id: Long, instanceBegin: Long): EventDetails? {
        val e = rows(eventUri(id), arrayOf(Events.CALENDAR_ID, Events.TITLE, Events.ALL_DAY, Events.DTSTART, Events.DTEND,
            Events.DURATION, Events.EVENT_LOCATION, Events.DESCRIPTION, Events.RRULE)) {
            val allDay = it.getInt(2) != 0
            val start = local(it.getLong(3), allDay)
            // A repeating event has a DURATION instead of an end.
            val end = if (it.isNull(4)) start.plus(length(it.getString(5))) else local(it.getLong(4), allDay)
            val rrule = it.getString(8).orEmpty()
            EventDetails(id, it.getLong(0), it.getString(1).orEmpty(), allDay, start,
                if (allDay) maxOf(start, end.minusDays(1)) else end,
                it.getString(6).orEmpty(), it.getString(7).orEmpty(), repeat = repeatOf(rrule), rrule = rrule)
        }.firstOrNull() ?: return null
        val reminder = rows(Reminders.CONTENT_URI, arrayOf(Reminders.MINUTES), "${Reminders.EVENT_ID}=?", arrayOf("$id"), Reminders._ID) { it.getInt(0) }
        val writable = calendars().any { it.id == e.calendarId && it.writable }
        val start = if (instanceBegin == 0L) e.start else local(instanceBegin, false)
        return e.copy(start = start, end = start.plus(Duration.between(e.start, e.end)), reminderMinutes = reminder.firstOrNull(), writable = writable)
    }

    fun repeats(id: Long): Boolean = !text(id, Events.RRULE).isNullOrBlank()

    fun isFirst(id: Long, begin: Long): Boolean = event(id, 0)?.let { before(it, begin) == 0 } ?: false

    /** Inserts [event] when its id is 0 (with the [exdate] an imported one carries), else updates it; returns its id. */
    fun save(event: EventDetails, exdate: String? = null): Long =
        write(event, event.id, if (event.id == 0L) exdate else exdatesFor(event))

    /** Saves [event] as a change to its occurrence at [begin], within [scope]; returns the id it is saved under. */
    fun saveOccurrence(event: EventDetails, begin: Long, scope: Scope): Long {
        val series = event(event.id, 0) ?: return save(event)
        if (scope == Scope.SERIES || scope == Scope.FOLLOWING && before(series, begin) == 0) {
            // The series' own start moves as far as the occurrence did.
            val start = series.start.plus(Duration.between(local(begin, false), event.start))
            return save(event.copy(start = start, end = start.plus(Duration.between(event.start, event.end))))
        }
        if (scope == Scope.THIS) {
            exclude(series, begin)
            return save(event.copy(id = 0, repeat = "", rrule = ""))
        }
        // The new series counts only what the old one had left, its exception dates included.
        val stamp = stamp(series, begin)
        val done = before(series, begin) +
            text(series.id, Events.EXDATE).orEmpty().substringAfter(';').split(',').count { it.isNotBlank() && it.trim() < stamp }
        endBefore(series, begin)
        return save(event.copy(id = 0, rrule = event.rrule.replace(Regex("COUNT=(\\d+)")) { "COUNT=${it.groupValues[1].toInt() - done}" }))
    }

    /** The provider keeps an event in its calendar: a copy goes to the new one and the old one goes. */
    fun moveToCalendar(event: EventDetails): Long = write(event, 0, exdatesFor(event)).also { delete(event.id) }

    fun delete(id: Long) {
        resolver.delete(eventUri(id), null, null)
    }

    fun deleteOccurrence(id: Long, begin: Long, scope: Scope) {
        val series = event(id, 0) ?: return
        when {
            scope == Scope.SERIES || scope == Scope.FOLLOWING && before(series, begin) == 0 -> delete(id)
            scope == Scope.THIS -> exclude(series, begin)
            else -> endBefore(series, begin)
        }
    }

    /** Moves the whole event by [days] and [minutes], its end by [days] and [endMinutes]. */
    fun shift(id: Long, days: Int, minutes: Int, endMinutes: Int) {
        event(id, 0)?.let { save(it.moved(days, minutes, endMinutes)) }
    }

    fun shiftOccurrence(id: Long, begin: Long, days: Int, minutes: Int, scope: Scope, endMinutes: Int) {
        event(id, begin)?.let { saveOccurrence(it.moved(days, minutes, endMinutes), begin, scope) }
    }

    /** The occurrence after the one [details] describes, within a year. */
    fun next(details: EventDetails, hidden: Set<Long>): Occurrence? {
        val begin = details.start.atZone(zone).toInstant().toEpochMilli()
        return occurrences(begin, begin + 366 * DAY, hidden).after(details.id, begin, details.allDay)
    }

    /** For each event, the calendar already holding one of the same title and start, else null. */
    fun holding(events: List<EventDetails>): List<CalendarInfo?> {
        val calendars = calendars().associateBy { it.id }
        return events.map { e ->
            rows(Events.CONTENT_URI, arrayOf(Events.CALENDAR_ID), "${Events.TITLE}=? AND ${Events.DTSTART}=? AND ${Events.DELETED}=0",
                arrayOf(e.title, "${stored(e.start, e.allDay)}")) { it.getLong(0) }.firstNotNullOfOrNull { calendars[it] }
        }
    }

    private fun write(e: EventDetails, id: Long, exdate: String?): Long {
        val start = stored(if (e.allDay) e.start.toLocalDate().atStartOfDay() else e.start, e.allDay)
        val end = stored(if (e.allDay) e.end.toLocalDate().plusDays(1).atStartOfDay() else e.end, e.allDay)
        val values = ContentValues().apply {
            put(Events.CALENDAR_ID, e.calendarId)
            put(Events.TITLE, e.title)
            put(Events.EVENT_LOCATION, e.location)
            put(Events.DESCRIPTION, e.description)
            put(Events.ALL_DAY, if (e.allDay) 1 else 0)
            put(Events.DTSTART, start)
            put(Events.EVENT_TIMEZONE, if (e.allDay) "UTC" else zone.id)
            // The provider takes a single event's end, and a repeating one's length.
            val repeating = e.rrule.isNotBlank()
            put(Events.DTEND, end.takeUnless { repeating })
            put(Events.DURATION, if (!repeating) null else if (e.allDay) "P${(end - start) / DAY}D" else "PT${(end - start) / 1000}S")
            put(Events.RRULE, e.rrule.takeIf { repeating })
            put(Events.EXDATE, exdate.takeIf { repeating })
        }
        val saved = if (id == 0L) ContentUris.parseId(resolver.insert(Events.CONTENT_URI, values)!!)
        else id.also { resolver.update(eventUri(it), values, null, null) }
        resolver.delete(Reminders.CONTENT_URI, "${Reminders.EVENT_ID}=?", arrayOf("$saved"))
        e.reminderMinutes?.let {
            resolver.insert(Reminders.CONTENT_URI, ContentValues().apply {
                put(Reminders.EVENT_ID, saved); put(Reminders.MINUTES, it); put(Reminders.METHOD, Reminders.METHOD_ALERT)
            })
        }
        return saved
    }

    /** The stored exception dates of [e]'s event, moved as far as [e] moves its start. */
    private fun exdatesFor(e: EventDetails): String? {
        val exdate = text(e.id, Events.EXDATE)?.takeIf { it.isNotBlank() } ?: return null
        val old = event(e.id, 0)?.start ?: return exdate
        val days = ChronoUnit.DAYS.between(old.toLocalDate(), e.start.toLocalDate()).toInt()
        return shiftedExdates(exdate, days, ChronoUnit.MINUTES.between(old.toLocalTime(), e.start.toLocalTime()).toInt())
    }

    /** How many occurrences of the [series] come before its occurrence at [begin]. */
    private fun before(series: EventDetails, begin: Long): Int {
        val to = stored(local(begin, false), series.allDay)
        return rows(instances(stored(series.start, series.allDay), to), arrayOf(Instances.BEGIN), "${Instances.EVENT_ID}=?", arrayOf("${series.id}")) {
            it.getLong(0)
        }.count { it < to }
    }

    /** Takes the occurrence at [begin] out of the [series] as an exception date. */
    private fun exclude(series: EventDetails, begin: Long) {
        put(series.id, Events.EXDATE, listOfNotNull(text(series.id, Events.EXDATE)?.takeIf { it.isNotBlank() }, stamp(series, begin)).joinToString(","))
    }

    /** The exception date that takes out the occurrence of [series] at [begin]. */
    private fun stamp(series: EventDetails, begin: Long): String =
        STAMP.format(Instant.ofEpochMilli(stored(local(begin, false), series.allDay)))

    /** Ends the [series] before its occurrence at [begin]. */
    private fun endBefore(series: EventDetails, begin: Long) {
        val at = local(begin, false)
        // An UNTIL takes the kind of the start: a day for all-day events.
        val until = if (series.allDay) at.toLocalDate().minusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE)
        else STAMP.format(at.atZone(zone).toInstant().minusSeconds(1))
        val rule = series.rrule.split(';').filter { it.isNotEmpty() && !it.startsWith("UNTIL=") && !it.startsWith("COUNT=") }
        put(series.id, Events.RRULE, (rule + "UNTIL=$until").joinToString(";"))
    }

    private fun EventDetails.moved(days: Int, minutes: Int, endMinutes: Int) = copy(
        start = start.plusDays(days.toLong()).plusMinutes(minutes.toLong()),
        end = end.plusDays(days.toLong()).plusMinutes(endMinutes.toLong()),
    )

    private fun put(id: Long, column: String, value: String) {
        resolver.update(eventUri(id), ContentValues().apply { put(column, value) }, null, null)
    }

    private fun text(id: Long, column: String): String? = rows(eventUri(id), arrayOf(column)) { it.getString(0) }.firstOrNull()

    private fun <T> rows(uri: Uri, projection: Array<String>, selection: String? = null, args: Array<String>? = null,
                         order: String? = null, read: (Cursor) -> T): List<T> =
        resolver.query(uri, projection, selection, args, order)?.use { c -> buildList { while (c.moveToNext()) add(read(c)) } }.orEmpty()

    private fun eventUri(id: Long) = ContentUris.withAppendedId(Events.CONTENT_URI, id)

    private fun instances(from: Long, to: Long) =
        Instances.CONTENT_URI.buildUpon().appendPath("$from").appendPath("$to").build()

    // The provider's times: all-day ones at UTC midnight, others on the device's clock.
    private fun local(ms: Long, allDay: Boolean): LocalDateTime =
        Instant.ofEpochMilli(ms).atZone(if (allDay) ZoneOffset.UTC else zone).toLocalDateTime()

    private fun stored(t: LocalDateTime, allDay: Boolean): Long =
        t.atZone(if (allDay) ZoneOffset.UTC else zone).toInstant().toEpochMilli()

    private fun shown(ms: Long, allDay: Boolean): Long = stored(local(ms, allDay), false)

    /** A DURATION as calendars write it, with or without the T: "P3600S", "PT1H", "P1D". */
    private fun length(text: String?): Duration {
        val m = Regex("([+-])?P(?:(\\d+)W)?(?:(\\d+)D)?T?(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?")
            .matchEntire(text.orEmpty().trim()) ?: return Duration.ZERO
        val (sign, w, d, h, min, s) = m.destructured
        fun n(v: String) = v.toLongOrNull() ?: 0
        val length = Duration.ofDays(n(w) * 7 + n(d)).plusHours(n(h)).plusMinutes(n(min)).plusSeconds(n(s))
        return if (sign == "-") length.negated() else length
    }

    private companion object {
        const val DAY = 86_400_000L
        val STAMP: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC)
    }
}
