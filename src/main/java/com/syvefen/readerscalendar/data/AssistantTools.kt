/*
 * Exposes the phone's calendar as named tools that a language model calls with JSON arguments, and
 * returns readable text or JSON for each call. The reading tools register every listed occurrence
 * under a fresh "e" id in refs, and the changing tools must be given one of those ids. For an
 * update or deletion, the tools look the occurrence up, decide its scope if it repeats, build a
 * Proposal and write through Book only after host.confirm returns true. fill turns arguments into
 * a checked EventDetails for both creating and updating, and creation writes without asking for
 * confirmation.
 */
package com.syvefen.readerscalendar.data

import java.text.Normalizer
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

/**
 * What the assistant's model may ask the phone's calendar to do.
 *
 * Events and calendars are handed out under short ids of their own ("e1",
 * "c" plus the calendar's id), and every change or deletion is put to the
 * user for confirmation before anything is written. If the event repeats,
 * the model says in words which occurrences the change is for.
 */
class AssistantTools(
    private val book: Book,
    private val host: AssistantHost,
    private val zone: () -> ZoneId = { ZoneId.systemDefault() },
) {

    // ROWS caps how many occurrences one find_events answer lists and gives ids to. SPAN is the
    // largest number of days find_events accepts between start and end.
    companion object {
        const val ROWS = 200
        const val SPAN = 1100L
        /**
         * The argument keys that count as a change for update_event. A key present with a JSON
         * null still counts, because updateEvent tests args[it] != null.
         */
        private val CHANGEABLE =
            listOf("title", "start", "end", "all_day", "calendar", "location", "description", "reminder_minutes", "repeat")
    }

    // Numbers the "e" ids and only ever grows for the life of this instance, so a second listing
    // after e1 to e3 starts at e4.
    private var counter = 0

    private val json = Json { prettyPrint = false }
    // Minute precision, the same shape day() reads back, so a time the model is shown can be
    // passed in again.
    private val moment = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm")

    /** Runs a tool. Refusals and failures come back as error results, in
     *  sentences the model can read. */
    suspend fun call(name: String, args: JsonObject): ToolResult = try {
        // ToolError becomes an error result with its own message. CancellationException is
        // rethrown so that cancelling a suspended confirm is not turned into an answer. Any other
        // exception is reported with its message, or its class name when it has none.
        when (name) {
            "find_events" -> ToolResult(findEvents(args))
            "get_event" -> ToolResult(getEvent(args))
            "create_event" -> ToolResult(createEvent(args))
            "update_event" -> updateEvent(args)
            "delete_event" -> deleteEvent(args)
            "list_calendars" -> ToolResult(listCalendars())
            "show_calendar" -> {
                // A missing or bad date makes day() throw, which becomes an error result. The view
                // falls back to "week".
                host.show(day(str(args, "date")).first.toLocalDate(), str(args, "view") ?: "week")
                ToolResult("it will show when the user leaves the assistant")
            }
            else -> ToolResult("no such tool: $name", isError = true)
        }
    } catch (e: ToolError) { ToolResult(e.message ?: "refused", isError = true) }
    catch (e: CancellationException) { throw e }
    catch (e: Exception) { ToolResult("the app could not do this: ${e.message ?: e.javaClass.simpleName}", isError = true) }

    // --- reading the arguments ---

    private fun str(args: JsonObject, key: String): String? = (args[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
    // True only when the key is present and not a JSON null. The "repeat" and "location" checks
    // below deliberately treat an explicit null differently.
    private fun has(args: JsonObject, key: String) = args[key] != null && args[key] !is JsonNull

    /** Reads a date as YYYY-MM-DD, or as YYYY-MM-DDTHH:MM, in the phone's own
     *  hours. The second value says whether only a day was given. */
    private fun day(text: String?): Pair<LocalDateTime, Boolean> {
        // Blank or absent text is refused before any parsing.
        val s = text?.trim().orEmpty()
        if (s.isEmpty()) throw ToolError("a date is missing")
        // return inside runCatching leaves day() on a successful parse. A failed parse is
        // swallowed and the next format is tried.
        runCatching { return LocalDate.parse(s).atStartOfDay() to true }
        runCatching {
            // A space is accepted in place of T, and anything past the minutes is cut off, so
            // YYYY-MM-DD HH:MM:SS is read as YYYY-MM-DDTHH:MM.
            return LocalDateTime.parse(s.replace(' ', 'T').take(16), DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm")) to false
        }
        throw ToolError("'$s' is not a date: write YYYY-MM-DD or YYYY-MM-DDTHH:MM")
    }

    // zone() is called on every conversion, so a changed supplier takes effect at once. A local
    // time falling in a clock-change gap is shifted forward by java.time.
    private fun millis(t: LocalDateTime): Long = t.atZone(zone()).toInstant().toEpochMilli()
    private fun local(ms: Long): LocalDateTime = Instant.ofEpochMilli(ms).atZone(zone()).toLocalDateTime()
    private fun weekday(d: LocalDateTime): String = d.dayOfWeek.getDisplayName(TextStyle.FULL, Locale.ENGLISH)

    // --- the calendars ---

    /** A writable calendar, named by its "c" id or by a name no other calendar shares. */
    private fun calendarOf(id: String): CalendarInfo {
        // A "c" id match wins. A name is only accepted when exactly one calendar has it, ignoring
        // case, so two calendars sharing a name make singleOrNull return null and the call fails.
        val calendars = book.calendars()
        val calendar = calendars.firstOrNull { "c${it.id}" == id }
            ?: calendars.singleOrNull { it.name.equals(id, ignoreCase = true) }
            ?: throw ToolError("no calendar with the id '$id': see list_calendars")
        // The read-only check comes after lookup, so the error names the calendar found.
        if (!calendar.writable) throw ToolError("the calendar '${calendar.name}' is read-only")
        return calendar
    }

    /** The user's default calendar, or else the first one a new event may go to. */
    private fun defaultCalendar(): CalendarInfo {
        // The host's default is used only if it is among the usable calendars. Otherwise the first
        // usable one is chosen.
        val usable = book.calendars().forAnEvent(host.hiddenCalendars)
        return usable.firstOrNull { it.id == host.defaultCalendar }
            ?: usable.firstOrNull()
            ?: throw ToolError("none of the user's calendars can be written to")
    }

    private fun listCalendars(): String {
        // runCatching keeps the listing working when no calendar can be written. No calendar is
        // then marked default.
        val default = runCatching { defaultCalendar().id }.getOrNull()
        return json.encodeToString(JsonObject.serializer(), buildJsonObject {
            put("calendars", buildJsonArray {
                for (calendar in book.calendars()) {
                    add(buildJsonObject {
                        put("id", "c${calendar.id}")
                        put("name", calendar.name)
                        put("account", calendar.account)
                        put("writable", calendar.writable)
                        // Hidden calendars are still listed, with shown set to false.
                        put("shown", calendar.id !in host.hiddenCalendars)
                        if (calendar.id == default) put("default", true)
                    })
                }
            })
        })
    }

    // --- short ids ---

    private val refs = HashMap<String, Occurrence>()

    // Ids come only from brief(). An unknown or missing id tells the model to list events again.
    private fun occ(ref: String?): Occurrence =
        refs[ref.orEmpty()]
            ?: throw ToolError("no event with the id '${ref.orEmpty()}': call find_events and use an id it returns")

    // Fetches the stored event for this occurrence's begin. A null result means it was deleted or
    // changed since it was listed.
    private fun details(o: Occurrence): EventDetails =
        book.event(o.eventId, o.begin)
            ?: throw ToolError("this event is no longer in the calendar: call find_events again")

    private fun findEvents(args: JsonObject): String {
        // Both ends are read as days even if a time is given, and the end day is inclusive.
        val start = day(str(args, "start")).first.toLocalDate()
        val end = day(str(args, "end")).first.toLocalDate()
        if (end < start) throw ToolError("end is before start")
        // For example, a start and end 1101 days apart are refused.
        if (Duration.between(start.atStartOfDay(), end.atStartOfDay()).toDays() > SPAN) {
            throw ToolError("more than three years: ask for a shorter range")
        }
        val byId = book.calendars().associateBy { it.id }
        if (byId.isEmpty()) throw ToolError("the phone holds no calendar, or the app is not allowed to read them")
        // The range runs from the start of the first day to the start of the day after end, in the
        // phone's zone.
        val t0 = millis(start.atStartOfDay())
        val t1 = millis(end.plusDays(1).atStartOfDay())
        // The query is split into accent-free lower-case words. Every word must appear somewhere
        // as a substring, so "lun" matches "lunch".
        val terms = fold(str(args, "query").orEmpty()).split(Regex("""\s+""")).filter { it.isNotEmpty() }
        // Descriptions are read only when the title, place and calendar do not hold every word.
        val descriptions = HashMap<Long, String>()
        // Shared by every brief() call of this listing, so book.repeats runs once per event rather
        // than once per occurrence.
        val repeats = HashMap<Long, Boolean>()
        val shown = book.occurrences(t0, t1, host.hiddenCalendars)
            // An event of no length at the very start of the range still counts.
            .filter { it.end > t0 || (it.end == it.begin && it.begin >= t0) }
            .filter { it.begin < t1 }
            .filter { occ ->
                if (terms.isEmpty()) return@filter true
                // The calendar name is searchable too, so a query naming a calendar finds all of
                // its events.
                val calendar = byId[occ.calendarId]?.name
                val inSight = fold(listOf(occ.title, occ.location ?: "", calendar.orEmpty()).joinToString(" "))
                if (terms.all { it in inSight }) return@filter true
                // A description is fetched only when the cheap fields fail, and once per event.
                // Every occurrence of an event shares one body.
                val body = descriptions.getOrPut(occ.eventId) {
                    fold(book.event(occ.eventId, 0)?.description.orEmpty())
                }
                // Words may be spread across fields: one in the title and another in the
                // description still match.
                terms.all { it in inSight + " " + body }
            }
        return json.encodeToString(JsonObject.serializer(), buildJsonObject {
            put("events", buildJsonArray {
                // Only the first ROWS occurrences are given ids. The rest cannot be changed until
                // a narrower search lists them.
                shown.take(ROWS).forEach { add(brief(it, byId, repeats)) }
            })
            // For example, 230 matches give 200 events plus "30 more not listed".
            if (shown.size > ROWS) put("more", "${shown.size - ROWS} more not listed: ask for a shorter range or add a query")
        })
    }

    /** An occurrence as the model sees it, under a fresh id. The description,
     *  reminder, rule and account only come with [full]. */
    private fun brief(
        o: Occurrence,
        byId: Map<Long, CalendarInfo>,
        repeats: MutableMap<Long, Boolean>,
        full: EventDetails? = null,
    ): JsonObject {
        // Every call makes a new id, even for an occurrence already listed. Earlier ids stay in
        // refs and keep pointing to the same occurrence.
        val ref = "e${++counter}".also { refs[it] = o }
        val start = local(o.begin)
        val end = local(o.end)
        return buildJsonObject {
            put("id", ref)
            put("title", o.title)
            if (o.allDay) {
                put("start", start.toLocalDate().toString())
                // A whole-day event ends at the start of the following day: the last day is the one before.
                val last = end.toLocalDate().minusDays(1)
                // maxOf keeps the shown last day from falling before the start, as with a
                // whole-day event whose end equals its start day.
                put("end", maxOf(last, start.toLocalDate()).toString())
                put("all_day", true)
            } else {
                put("start", start.format(moment))
                put("end", end.format(moment))
            }
            put("weekday", weekday(start))
            byId[o.calendarId]?.let {
                put("calendar", it.name)
                if (!it.writable) put("read_only", true)
            }
            if (!o.location.isNullOrBlank()) put("location", o.location)
            // Uses the shared cache, or the caller's empty map for get_event.
            if (repeats.getOrPut(o.eventId) { book.repeats(o.eventId) }) put("repeats", true)
            if (full != null) {
                put("description", full.description)
                // -1 stands for no reminder, the same meaning fill gives a negative number.
                put("reminder_minutes", full.reminderMinutes ?: -1)
                if (full.rrule.isNotBlank()) put("repeat", full.rrule)
                // The account behind the calendar, when there is one: it tells apart
                // two calendars that have the same name.
                byId[o.calendarId]?.account?.takeIf { it.isNotBlank() }?.let { put("account", it) }
            }
        }
    }

    /** Drops accents and lower-cases, so that a search ignores both. */
    private fun fold(s: String): String =
        Normalizer.normalize(s, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "").lowercase()

    private fun getEvent(args: JsonObject): String {
        val o = occ(str(args, "event"))
        val calendars = book.calendars().associateBy { it.id }
        // A fresh map suffices for a single event. details(o) adds the full fields and fails if
        // the event is gone.
        return json.encodeToString(JsonObject.serializer(), brief(o, calendars, HashMap(), details(o)))
    }

    // --- writing ---

    /** Applies the given arguments to an event. When creating, a bare day makes a
     *  whole-day event and a time makes a one-hour one. */
    private fun fill(e0: EventDetails, args: JsonObject, creating: Boolean, scope: Scope?): EventDetails {
        // Every refusal here becomes an error result through call().
        fun bad(m: String): Nothing = throw ToolError(m)
        // An empty title is accepted at this step and refused by the blank check at the end.
        var e = str(args, "title")?.let { e0.copy(title = it) } ?: e0
        // The length is taken before start changes, so a moved event keeps it: moving a 09:00 to
        // 10:30 event to 14:00 gives 14:00 to 15:30.
        val span = Duration.between(e.start, e.end)
        val allDay = (args["all_day"] as? JsonPrimitive)?.booleanOrNull
        if (has(args, "start")) {
            val (day, whole) = day(str(args, "start"))
            var s = day
            // An explicit all_day wins. Otherwise a new event is whole-day when only a day was
            // given, and an existing event keeps its kind.
            val makeWhole = allDay ?: (if (creating) whole else e.allDay)
            if (whole && !makeWhole) {
                // Only a day was given for an event at set hours: it keeps its hour.
                if (creating) bad("an event at set hours needs its start time: YYYY-MM-DDTHH:MM")
                // The new day takes the event's current start time.
                s = s.toLocalDate().atTime(e.start.toLocalTime())
            }
            if (makeWhole) s = s.toLocalDate().atStartOfDay()
            val end = if (creating) {
                // A new whole-day event ends on its start day, which the date check below allows.
                // A timed one lasts an hour.
                val stay = if (makeWhole) Duration.ZERO else Duration.ofHours(1)
                s.plus(stay).let { if (makeWhole) it.toLocalDate().atStartOfDay() else it }
            } else s.plus(span).let { if (makeWhole) it.toLocalDate().atStartOfDay() else it }
            e = e.copy(allDay = makeWhole, start = s, end = end)
        } else if (allDay != null && allDay != e.allDay) {
            if (!allDay) throw ToolError("to give a whole-day event set hours, give start (and end) with their time")
            // Both ends are cut back to the start of their own days.
            e = e.copy(allDay = true, start = e.start.toLocalDate().atStartOfDay(), end = e.end.toLocalDate().atStartOfDay())
        }
        if (has(args, "end")) {
            val (day, whole) = day(str(args, "end"))
            val end = when {
                // For a whole-day event, the start of the given day becomes the end.
                e.allDay -> day.toLocalDate().atStartOfDay()
                // A bare day keeps the current end time. This runs after any start change, so the
                // end time comes from the span just applied.
                whole -> day.toLocalDate().atTime(e.end.toLocalTime())
                else -> day
            }
            e = e.copy(end = end)
        }
        // A JSON null clears the field to an empty string, while a missing key leaves it as it
        // was.
        if (has(args, "location") || args["location"] is JsonNull) e = e.copy(location = str(args, "location").orEmpty())
        if (has(args, "description") || args["description"] is JsonNull) e = e.copy(description = str(args, "description").orEmpty())

        if (has(args, "reminder_minutes")) {
            // A negative number means no reminder.
            val prim = args["reminder_minutes"] as? JsonPrimitive
            val n = prim?.intOrNull
            // A fractional or text value has no intOrNull and is refused. A negative number stores
            // no reminder.
            if (prim != null && n != null) e = e.copy(reminderMinutes = n.takeIf { it >= 0 })
            else throw ToolError("reminder_minutes is a number of minutes")
        }
        // A JSON null also gets here and reads as an empty rule, which stops the repeating.
        if (args["repeat"] != null) {
            // An "RRULE:" prefix is dropped in any case and the rule upper-cased, so
            // "rrule:freq=daily" becomes "FREQ=DAILY".
            val raw = str(args, "repeat").orEmpty().trim().replace(Regex("^RRULE:", RegexOption.IGNORE_CASE), "").uppercase()
            // Only rules the phone's calendar can show; an empty rule stops the repeating.
            if (raw.isNotEmpty() && !validRule(raw)) {
                throw ToolError("'$raw' is not a rule the phone's calendar takes: FREQ=DAILY, WEEKLY, MONTHLY or YEARLY, then INTERVAL, BYDAY, COUNT, UNTIL\u2026")
            }
            if (scope == Scope.THIS && raw.isNotEmpty()) throw ToolError("one occurrence cannot repeat by itself: use scope 'following' or 'series' to change the rule")
            if (scope == Scope.FOLLOWING && raw.isEmpty()) throw ToolError("to end a series from one occurrence on, delete with scope 'following'")
            // With scope THIS an empty rule passes the checks above but changes nothing.
            if (scope != Scope.THIS) e = e.copy(repeat = repeatOf(raw), rrule = raw)
        }
        str(args, "calendar")?.takeIf { it.isNotBlank() }?.let { id ->
            val target = calendarOf(id)
            if (target.id != e.calendarId) {
                // Only a whole series, or an event that does not repeat (scope null), may change
                // calendar.
                if (scope == Scope.THIS || scope == Scope.FOLLOWING) throw ToolError("one occurrence stays in its series' calendar: use scope 'series' to move it to another calendar")
                e = e.copy(calendarId = target.id)
            }
        }
        if (e.title.isBlank()) bad("a title is needed")
        // Whole-day events compare days, so an end on the start day passes. Timed events need the
        // end strictly after the start.
        val backwards = if (e.allDay) e.end.toLocalDate() < e.start.toLocalDate() else !e.end.isAfter(e.start)
        if (backwards) bad("the end is before the start")
        return e
    }

    /** A rule of KEY=VALUE parts with exactly one FREQ, of a kind the calendar knows. */
    private fun validRule(rule: String): Boolean {
        // Empty parts from stray semicolons are ignored.
        val parts = rule.split(';').filter { it.isNotEmpty() }
        // Each part must be upper-case KEY=VALUE with digits, commas, plus or minus in the value,
        // as in BYDAY=MO,-1FR.
        if (!parts.all { Regex("[A-Z]+=[A-Z0-9,+\\-]+").matches(it) }) return false
        // Exactly one FREQ, so "FREQ=WEEKLY;FREQ=DAILY" fails here.
        if (parts.count { it.startsWith("FREQ=") } != 1) return false
        val repeat = repeatOf(rule)
        return repeat.isNotEmpty() && repeat != "OTHER"
    }

    /** The lines of an event as the confirmation card shows them. */
    private fun lines(e: EventDetails, calendars: Map<Long, CalendarInfo>): List<Pair<Field, String>> = listOf(
        Field.TITLE to e.title,
        Field.DAY to host.whenText(e.start, e.end, e.allDay),
        Field.CALENDAR to calendars[e.calendarId]?.name.orEmpty(),
        Field.LOCATION to e.location,
        Field.DESCRIPTION to e.description,
        Field.REMINDER to host.reminderText(e.reminderMinutes),
        Field.REPEAT to host.repeatText(if (e.repeat.isEmpty()) "" else e.rrule.ifBlank { "FREQ=${e.repeat}" }),
    )

    /** The answer after a write: the event's ids are no longer good once it is written. */
    private fun said(verb: String, e: EventDetails, calendar: String?): String {
        // An en dash joins the two times, and whole-day events get no hours.
        val hours = if (e.allDay) " (whole day)"
        else " ${e.start.format(DateTimeFormatter.ofPattern("HH:mm"))}\u2013${e.end.format(DateTimeFormatter.ofPattern("HH:mm"))}"
        return "$verb: \"${e.title}\", ${weekday(e.start)} ${e.start.toLocalDate()}$hours, calendar ${calendar ?: "?"}" +
            ". Its id has changed: find it again before changing it further."
    }

    private fun createEvent(args: JsonObject): String {
        // Without a start, fill would keep the placeholder times below, so start is required
        // first.
        if (!has(args, "start")) throw ToolError("start is needed")
        // A new event goes to the default calendar unless a calendar argument names another one,
        // and fill allows that when scope is null.
        val calendar = defaultCalendar()
        val now = LocalDateTime.now(zone())
        val base = EventDetails(
            calendarId = calendar.id, start = now, end = now.plusHours(1),
            reminderMinutes = host.defaultReminder.takeIf { it >= 0 },
        )
        val e = fill(base, args, creating = true, scope = null)
        book.save(e)
        host.did(Done("created", e.title, e.start, e.end, e.allDay))
        // The name is looked up after fill, since a calendar argument may have changed the target.
        return said("created", e, book.calendars().firstOrNull { it.id == e.calendarId }?.name)
    }

    /** Which occurrences a change or deletion is for: null when the event does not repeat. */
    private fun scopeOf(o: Occurrence, e: EventDetails, args: JsonObject): Scope? {
        // Checked before the repeat test, so read-only events are refused even when they do not
        // repeat.
        if (!e.writable) throw ToolError("this event cannot be changed: its calendar is read-only")
        // For a single event any scope argument is ignored.
        if (!book.repeats(o.eventId)) return null
        val scope = when (str(args, "scope")) {
            "this" -> Scope.THIS; "following" -> Scope.FOLLOWING; "series" -> Scope.SERIES; else -> null
        } ?: throw ToolError("this event repeats: call again with scope 'this' (this occurrence only), 'following' (this one and the next ones) or 'series' (all of them). If the user's words do not say which, ask them.")
        // From the first occurrence on is the whole series.
        return if (scope == Scope.FOLLOWING && book.isFirst(o.eventId, o.begin)) Scope.SERIES else scope
    }

    private suspend fun updateEvent(args: JsonObject): ToolResult {
        val o = occ(str(args, "event"))
        val e0 = details(o)
        val scope = scopeOf(o, e0, args)
        // Checked after scopeOf, so a repeating event without a scope is asked about first.
        if (CHANGEABLE.none { args[it] != null }) throw ToolError("nothing to change was given")
        val e1 = fill(e0, args, creating = false, scope = scope)
        val calendars = book.calendars().associateBy { it.id }
        // Both lists keep the same field order, so zip pairs like with like. A change whose shown
        // text is unchanged is not reported, except a move to another calendar of the same name.
        val changes = lines(e0, calendars).zip(lines(e1, calendars))
            .filter { it.first.second != it.second.second || it.first.first == Field.CALENDAR && e0.calendarId != e1.calendarId }
            .map { Change(it.first.first, it.first.second, it.second.second) }
        if (changes.isEmpty()) return ToolResult("nothing to change: the event is already like that")
        val proposal = Proposal(false, scope, e0.title, e0.start, e0.end, e0.allDay,
            calendars[e0.calendarId]?.name.orEmpty(), changes)
        // Nothing is written before the user agrees.
        if (!host.confirm(proposal)) return ToolResult("the user refused this change: nothing was written", isError = true)
        if (scope == Scope.THIS || scope == Scope.FOLLOWING) {
            // The original begin tells Book which occurrence to split from. scope!! cannot fail
            // after the check above.
            book.saveOccurrence(e1, o.begin, scope!!)
        } else {
            // For a whole series the shift of this occurrence is applied to the series' own start.
            val e = if (scope == null) e1 else {
                val base = book.event(o.eventId, 0) ?: throw ToolError("this event is no longer in the calendar: call find_events again")
                // The occurrence's shift is applied to the series start: moving one occurrence
                // from 09:00 to 10:00 moves a series starting at 09:00 to 10:00.
                val start = base.start.plus(Duration.between(e0.start, e1.start))
                e1.copy(start = start, end = start.plus(Duration.between(e1.start, e1.end)))
            }
            // A calendar change goes through moveToCalendar, and anything else is a plain save.
            if (e.calendarId != e0.calendarId) book.moveToCalendar(e) else book.save(e)
        }
        // Reports the occurrence as the user edited it, not the shifted series start.
        host.did(Done("changed", e1.title, e1.start, e1.end, e1.allDay))
        return ToolResult(said("changed", e1, calendars[e1.calendarId]?.name))
    }

    private suspend fun deleteEvent(args: JsonObject): ToolResult {
        val o = occ(str(args, "event"))
        val e = details(o)
        val scope = scopeOf(o, e, args)
        // The name is only for the confirmation card, and is empty if the calendar is unknown.
        val calendar = book.calendars().firstOrNull { it.id == e.calendarId }?.name.orEmpty()
        val proposal = Proposal(true, scope, e.title, e.start, e.end, e.allDay, calendar, emptyList())
        if (!host.confirm(proposal)) return ToolResult("the user refused this deletion: nothing was deleted", isError = true)
        // THIS and FOLLOWING remove occurrences from the given begin. SERIES or a single event
        // removes the whole event.
        if (scope == Scope.THIS || scope == Scope.FOLLOWING) {
            book.deleteOccurrence(o.eventId, o.begin, scope!!)
        } else {
            book.delete(o.eventId)
        }
        host.did(Done("deleted", e.title, e.start, e.end, e.allDay))
        return ToolResult("deleted: \"${e.title}\"")
    }
}
