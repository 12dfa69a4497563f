/*
 * Turns iCalendar text into a list of IcsEvent values sorted by start. Folded lines are joined
 * first. A single pass then acts as a small state machine: VTIMEZONE blocks become observance
 * lists keyed by TZID, VEVENT bodies are collected as property lists, and each event's first
 * usable alarm trigger is kept as reminder minutes. A second pass resolves times through moment,
 * which reads those zone tables, and gathers EXDATE stamps. RECURRENCE-ID overrides then add their
 * stamp to the parent with the same UID, cancelled events are dropped, and the stamp format keeps
 * both kinds of exclusion comparable.
 */
package com.syvefen.readerscalendar.data

import java.time.DayOfWeek
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * Dependency-free reader for the subset of iCalendar (RFC 5545) that calendar
 * exports actually use: unfolding, VTIMEZONE observances, VEVENT with DTSTART,
 * DTEND, DURATION, RRULE, EXDATE, RECURRENCE-ID, STATUS, SUMMARY, LOCATION,
 * DESCRIPTION, UID and the first start-relative VALARM trigger.
 *
 * It is not a general implementation. Recurring events keep their rule; an
 * instance with a RECURRENCE-ID is added to its series' skipped stamps when the
 * file includes the series, and is still returned on its own unless cancelled.
 */

/**
 * Reads `.ics` text; [zone] is the zone that UTC and TZID times are converted into,
 * floating times are kept as written.
 */
fun parseIcs(text: String, zone: ZoneId = ZoneId.systemDefault()): List<IcsEvent> {
    // RFC line folding: continuation lines begin with a space or tab
    val unfolded = mutableListOf<String>()
    // The byte order mark is stripped so it cannot stick to the first property name; all three
    // line-ending styles are accepted and blank lines are discarded.
    for (raw in text.removePrefix("\uFEFF").split("\r\n", "\n", "\r")) {
        if ((raw.startsWith(" ") || raw.startsWith("\t")) && unfolded.isNotEmpty()) {
            // Only the one leading whitespace character is removed, so "DESCRIPTION:ab" followed
            // by " cd" becomes "DESCRIPTION:abcd".
            unfolded[unfolded.lastIndex] = unfolded.last() + raw.substring(1)
        } else if (raw.isNotBlank()) {
            unfolded.add(raw)
        }
    }

    // Zone state: obs is non-null only between an observance's BEGIN and END, and zoneParts
    // collects the observances of the current VTIMEZONE.
    var tzid: String? = null
    var inTz = false
    val tz = HashMap<String, List<Observance>>()
    var zoneParts = ArrayList<Observance>()
    var obs: MutableList<Prop>? = null
    var inAlarm = false

    // cur is non-null only between BEGIN:VEVENT and END:VEVENT, so properties outside events are
    // ignored.
    var cur: MutableList<Prop>? = null
    // reminder minutes from the event's first start-relative alarm trigger
    var stashed: Int? = null
    val events = mutableListOf<List<Prop>>()
    // Maps a finished event's property list to its reminder minutes; the second pass looks it up
    // with reminders[lines].
    val reminders = HashMap<List<Prop>, Int>()

    for (line in unfolded) {
        // Lines without a name and an unquoted colon are skipped.
        val prop = prop(line) ?: continue
        val upper = prop.value.trim().uppercase()

        if (prop.name == "BEGIN" && upper == "VTIMEZONE") {
            // Each zone starts empty; a zone with no TZID or no usable observance is never
            // recorded.
            inTz = true; tzid = null; zoneParts = ArrayList(); continue
        }
        if (prop.name == "END" && upper == "VTIMEZONE") {
            inTz = false
            tzid?.let { id -> if (zoneParts.isNotEmpty()) tz[id] = zoneParts }
            continue
        }
        // Any BEGIN inside a zone opens an observance, whatever block it names.
        if (inTz && prop.name == "BEGIN") { obs = mutableListOf(); continue }
        if (inTz && prop.name == "END") {
            // observance returns null when TZOFFSETTO is missing, so that observance is dropped.
            obs?.let { l -> observance(l)?.let { zoneParts.add(it) } }
            obs = null; continue
        }
        // This check comes before the TZID check, so a TZID line inside an observance is not taken
        // as the zone's id.
        if (inTz && obs != null) { obs!!.add(prop); continue }
        if (inTz && prop.name == "TZID") { tzid = prop.value.trim(); continue }

        if (prop.name == "BEGIN" && upper == "VEVENT") {
            // Resetting stashed keeps a reminder from carrying over to the next event.
            cur = mutableListOf(); stashed = null; continue
        }
        if (prop.name == "END" && upper == "VEVENT") {
            cur?.let {
                events.add(it)
                stashed?.let { minutes -> reminders[it] = minutes }
            }
            cur = null; continue
        }
        // Alarm properties never reach cur, so an alarm's own DESCRIPTION or TRIGGER cannot
        // replace the event's.
        if (cur != null && prop.name == "BEGIN" && upper == "VALARM") {
            inAlarm = true; continue
        }
        if (cur != null && prop.name == "END" && upper == "VALARM") {
            inAlarm = false; continue
        }
        when {
            // only the first trigger counts; triggers relative to the end or given
            // as a fixed date-time are ignored
            cur != null && inAlarm -> {
                if (prop.name == "TRIGGER" && stashed == null) {
                    val relEnd = prop.params["RELATED"]?.uppercase() == "END"
                    val dateValue = prop.params["VALUE"]?.uppercase() == "DATE-TIME"
                    if (!relEnd && !dateValue) duration(prop.value)?.let {
                        // TRIGGER:-PT15M gives a duration of -15 minutes, which is negated to 15;
                        // PT5M, after the start, gives -5, which is clamped to 0.
                        stashed = (-it.toMinutes()).toInt().coerceAtLeast(0)
                    }
                }
            }
            // Every other line inside an event is kept, including BEGIN and END lines of nested
            // blocks other than VALARM.
            cur != null -> cur!!.add(prop)
        }
    }

    // Pairs a parsed event with its RECURRENCE-ID moment, its cancelled flag and a mutable skip
    // list that overrides are added to.
    class Read(
        val event: IcsEvent, val recurrence: Pair<LocalDateTime, Boolean>?,
        // UTC stamps of occurrences excluded from the series
        val cancelled: Boolean, val skipped: MutableList<String>
    )
    val reads = mutableListOf<Read>()
    for (lines in events) {
        /**
         * Events without a parsable DTSTART are dropped.
         */
        val (first, allDay) = findProp(lines, "DTSTART")?.let { moment(tz, zone, it) } ?: continue
        val duration = findProp(lines, "DURATION")?.let { duration(it.value) }
        val endRaw = findProp(lines, "DTEND")?.let { moment(tz, zone, it) }
        /**
         * DTEND wins over DURATION; a start of 10:00 with DURATION:PT30M and no DTEND ends at
         * 10:30.
         */
        var end = endRaw?.first ?: duration?.let { first.plus(it) }
        if (allDay) {
            // all-day ends are exclusive in iCal; the card carries an inclusive last day
            val last = (end ?: first.plusDays(1)).toLocalDate().minusDays(1)
            end = (if (last.isBefore(first.toLocalDate())) first.toLocalDate() else last).atStartOfDay()
        } else if (end == null || !end.isAfter(first)) {
            // Timed events with no end, or an end not after the start, last one hour.
            end = first.plusHours(1)
        }
        val rruleText = findProp(lines, "RRULE")?.value?.trim().orEmpty()
        val skipped = mutableListOf<String>()
        for (ex in lines.filter { it.name == "EXDATE" }) {
            for (part in ex.value.split(",")) {
                // Each comma-separated EXDATE value is resolved with the property's TZID and
                // VALUE, so its stamp matches those made from RECURRENCE-ID; parts that fail to
                // parse are skipped.
                moment(tz, zone, Prop("EXDATE", ex.params, part))?.let { skipped.add(stamp(zone, it)) }
            }
        }
        val occurrence = EventDetails(
            0L, 0L,
            title = unescape(findProp(lines, "SUMMARY")?.value.orEmpty()),
            allDay = allDay,
            start = first,
            end = end!!,
            location = unescape(findProp(lines, "LOCATION")?.value.orEmpty()),
            description = unescape(findProp(lines, "DESCRIPTION")?.value.orEmpty()),
            reminderMinutes = reminders[lines],
            repeat = repeatOf(rruleText),
            rrule = rruleText
        )
        val uid = findProp(lines, "UID")?.value?.trim().orEmpty()
        val event = IcsEvent(occurrence, null, uid = uid)
        // a RECURRENCE-ID VEVENT overrides one instance of its series
        val recurrence = findProp(lines, "RECURRENCE-ID")?.let { moment(tz, zone, it) }
        /**
         * Only the value CANCELLED affects the result.
         */
        val status = findProp(lines, "STATUS")?.value?.trim()?.uppercase()
        reads.add(Read(event, recurrence, status == "CANCELLED", skipped))
    }

    // attach moved/cancelled instances to their series parent, when the file
    // includes it (matched by UID)
    val parents = reads.filter { it.recurrence == null && it.event.uid.isNotEmpty() }.associateBy { it.event.uid }
    // Parents are keyed by UID with overrides excluded; when several series share a UID,
    // associateBy keeps the last. Overrides whose parent is not in the file stay standalone.
    for (read in reads) {
        val id = read.recurrence ?: continue
        // Cancelled overrides also add their stamp here, before the filter below drops them, so
        // their instance still disappears from the series.
        parents[read.event.uid]?.skipped?.add(stamp(zone, id))
    }

    return reads.filter { !it.cancelled }.map { read ->
        // exclusions are only kept for repeating events
        val skipped = read.skipped.takeIf { it.isNotEmpty() && read.event.details.repeat.isNotEmpty() }
        // distinct removes an instance that is both in EXDATE and overridden; the result is null
        // when nothing is excluded.
        read.event.copy(exdate = skipped?.distinct()?.joinToString(","))
    }.sortedBy { it.details.start }
}

/**
 * Splits a content line into an uppercased name, a parameter map and the raw value.
 */
private fun prop(line: String): Prop? {
    // the first ':' outside DQUOTE delimits name-params from the value (param values may contain ':')
    var split = -1
    var quoted = false
    for (i in line.indices) {
        val c = line[i]
        if (c == '"') {
            quoted = !quoted
        } else if (c == ':' && !quoted) {
            split = i
            break
        }
    }
    // A split of 0 means an empty name, and -1 means no unquoted colon.
    if (split <= 0) return null
    // same rule splits the parameters themselves: quoted values may carry ';'
    val segments = mutableListOf<String>().also { out ->
        val part = StringBuilder()
        var inQuotes = false
        for (c in line.substring(0, split)) when {
            c == '"' -> inQuotes = !inQuotes
            // DTSTART;TZID="A;B":x yields the segments DTSTART and TZID=A;B, because the quoted
            // semicolon is kept and the quotes themselves are not appended.
            c == ';' && !inQuotes -> { out.add(part.toString()); part.clear() }
            else -> part.append(c)
        }
        out.add(part.toString())
    }
    val params = segments.drop(1).mapNotNull { param ->
        val at = param.indexOf('=')
        // Parameter names are uppercased and values kept as written; parameters without '=' are
        // dropped, and toMap keeps the later of any duplicates.
        if (at <= 0) null else param.substring(0, at).uppercase() to param.substring(at + 1)
    }.toMap()
    // The value is everything after the first unquoted colon, so colons inside it survive.
    return Prop(segments[0].uppercase(), params, line.substring(split + 1))
}

private fun unescape(value: String): String {
    val out = StringBuilder()
    var index = 0
    while (index < value.length) {
        val c = value[index]
        // \n and \N become a newline and any other escaped character is kept literally, so \,
        // gives a comma; a trailing lone backslash is kept as is.
        if (c == '\\' && index + 1 < value.length) {
            val next = value[index + 1]
            out.append(if (next == 'N' || next == 'n') '\n' else next)
            index += 2
        } else {
            out.append(c)
            index++
        }
    }
    return out.toString().trim()
}

private val STAMP = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss")

private val UTC_STAMP = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'")

/**
 * "+0530" gives 5·3600 + 30·60 = 19800 seconds and "-0800" gives -28800; optional seconds follow,
 * and malformed input yields null.
 */
private fun offset(value: String): ZoneOffset? = runCatching {
    val signed = value.trim()
    val sign = if (signed.startsWith("-")) -1 else 1
    val digits = signed.trimStart('+', '-')
    val seconds = digits.substring(0, 2).toInt() * 3600 +
        digits.substring(2, 4).toInt() * 60 + (digits.drop(4).take(2).toIntOrNull() ?: 0)
    ZoneOffset.ofTotalSeconds(sign * seconds)
}.getOrNull()

private fun findProp(lines: List<Prop>, name: String) = lines.firstOrNull { it.name == name }

private fun observance(lines: List<Prop>): Observance? {
    val offset = lines.firstOrNull { it.name == "TZOFFSETTO" }?.let { offset(it.value) } ?: return null
    // The anchor ignores a trailing Z; a missing or unparsable DTSTART falls back to midnight
    // 1970-01-01.
    val anchor = findProp(lines, "DTSTART")?.let { runCatching { LocalDateTime.parse(it.value.trim().removeSuffix("Z"), STAMP) }.getOrNull() }
        ?: LocalDateTime.of(1970, 1, 1, 0, 0)
    val rule = findProp(lines, "RRULE")
        ?.value?.uppercase()?.split(";")
        ?.mapNotNull { part -> part.indexOf('=').takeIf { it > 0 }?.let { part.substring(0, it) to part.substring(it + 1) } }
        ?.toMap()
        ?: return Observance(offset, anchor, null, 0, null)
    val month = rule["BYMONTH"]?.toIntOrNull() ?: anchor.monthValue
    // The whole BYDAY value must match one code, so "-1SU" gives week -1 and Sunday and "SU" gives
    // week 1, while a list like "1SU,2SU" leaves the day null.
    val spec = rule["BYDAY"]?.let { Regex("([+-]?\\d+)?([A-Z]{2})").matchEntire(it) }
    val day = spec?.let { DAYS[it.groupValues[2]] }
    val week = spec?.groupValues?.get(1)?.toIntOrNull() ?: 1
    return Observance(offset, anchor, month, week, day)
}

/**
 * Chooses the offset whose onset, as returned by Observance.onset, is the latest one not after the
 * given wall time.
 */
private fun offsetAt(parts: List<Observance>, local: LocalDateTime): ZoneOffset {
    // most recent onset at or before `local`, checking the previous year and this one
    var winner: Pair<LocalDateTime, ZoneOffset>? = null
    for (part in parts) {
        // The previous year covers a time that falls before this year's first transition.
        for (year in intArrayOf(local.year - 1, local.year)) {
            val onset = part.onset(year)
            // Only a strictly later onset replaces the winner, so on a tie the earlier observance
            // wins.
            if (onset != null && !onset.isAfter(local) && (winner == null || onset.isAfter(winner.first))) {
                winner = onset to part.offset
            }
        }
    }
    // none found: fall back to the first observance's offset
    return winner?.second ?: parts.first().offset
}

private val DAYS = mapOf("MO" to DayOfWeek.MONDAY, "TU" to DayOfWeek.TUESDAY, "WE" to DayOfWeek.WEDNESDAY,
    "TH" to DayOfWeek.THURSDAY, "FR" to DayOfWeek.FRIDAY, "SA" to DayOfWeek.SATURDAY, "SU" to DayOfWeek.SUNDAY)

/**
 * Resolves a date or date-time property to a local wall time and whether it was declared
 * an all-day date. A TZID is resolved as a system zone id first and through the file's
 * VTIMEZONE blocks otherwise; floating times keep their wall time.
 */
private fun moment(
    tz: Map<String, List<Observance>>,
    zone: ZoneId,
    p: Prop
): Pair<LocalDateTime, Boolean>? = runCatching {
    val value = p.value.trim()
    // Either VALUE=DATE or an eight-character value is read as an all-day date at midnight.
    if (p.params["VALUE"]?.uppercase() == "DATE" || value.length == 8) {
        return@runCatching LocalDate.parse(value.take(8), DateTimeFormatter.BASIC_ISO_DATE).atStartOfDay() to true
    }
    // take(15) keeps only the date and time up to seconds.
    val wall = LocalDateTime.parse(value.removeSuffix("Z").take(15), STAMP)
    val source = p.params["TZID"]
    val instant = when {
        value.endsWith("Z") -> wall.toInstant(ZoneOffset.UTC)
        // An unknown TZID leaves instance null, so the wall time is kept unchanged.
        source != null ->
            runCatching { wall.atZone(ZoneId.of(source)).toInstant() }.getOrNull()
                ?: tz[source]?.let { wall.toInstant(offsetAt(it, wall)) }
        else -> null // floating: keep the wall time in home terms
    }
    (instant?.atZone(zone)?.toLocalDateTime() ?: wall) to false
}.getOrNull()

/**
 * Formats an occurrence as a stamp: timed ones converted to UTC, all-day ones as
 * their midnight with a 'Z' suffix.
 */
private fun stamp(zone: ZoneId, occurrence: Pair<LocalDateTime, Boolean>): String =
    if (occurrence.second) occurrence.first.format(STAMP) + "Z"
    else occurrence.first.atZone(zone).toInstant().atOffset(ZoneOffset.UTC).format(UTC_STAMP)

/** RFC 5545 subset: [+-]P[nW][nD][T[nH][nM][nS]]. */
private fun duration(value: String): Duration? {
    // P1DT2H gives 86400 + 7200 = 93600 seconds and -PT15M gives -900; a bare P matches and yields
    // zero.
    val match = Regex("([+-])?P(?:(\\d+)W)?(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?)?")
        .matchEntire(value.trim().uppercase()) ?: return null
    val (sign, w, d, h, m, s) = match.destructured
    val seconds = (w.toLongOrNull() ?: 0) * 604_800 + (d.toLongOrNull() ?: 0) * 86_400 +
        (h.toLongOrNull() ?: 0) * 3_600 + (m.toLongOrNull() ?: 0) * 60 + (s.toLongOrNull() ?: 0)
    return Duration.ofSeconds(if (sign == "-") -seconds else seconds)
}

/** Whether the text looks like an iCalendar file at all. */
fun looksLikeIcs(text: String): Boolean =
    text.contains("BEGIN:VCALENDAR", ignoreCase = true) || text.contains("BEGIN:VEVENT", ignoreCase = true)
