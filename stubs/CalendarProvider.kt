/*
 * Stands in for Android's calendar provider (authority com.android.calendar), which belongs to the
 * phone and which Robolectric does not have. It keeps the Calendars, Events and Reminders tables in
 * an in-memory SQLite database, with only the columns the app's CalendarStore uses, and serves
 * content://com.android.calendar/{calendars, events, events/ID, reminders, instances/when/BEGIN/END}.
 * Instances are expanded on each query from DTSTART, DTEND or DURATION, RRULE and EXDATE with
 * lib-recur, all-day ones at UTC midnights as the provider has them; the instances that touch the
 * range are kept, with the calendar's colour. Deleting an event drops its reminders. It starts with
 * the phone's calendars: a writable local one and a read-only one of another account.
 */
package stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import java.util.TimeZone
import org.dmfs.rfc5545.DateTime
import org.dmfs.rfc5545.Duration
import org.dmfs.rfc5545.RecurrenceSet
import org.dmfs.rfc5545.recur.RecurrenceRule
import org.dmfs.rfc5545.recurrenceset.Difference
import org.dmfs.rfc5545.recurrenceset.OfList
import org.dmfs.rfc5545.recurrenceset.OfRuleAndFirst

class CalendarProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        listOf(
            "CREATE TABLE calendars (_id INTEGER PRIMARY KEY, calendar_displayName TEXT, account_name TEXT, calendar_access_level INTEGER, calendar_color INTEGER)",
            // As the provider: a single event has an end, a repeating one a length.
            "CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER NOT NULL, title TEXT, description TEXT, eventLocation TEXT, " +
                "dtstart INTEGER NOT NULL, dtend INTEGER, duration TEXT, allDay INTEGER, eventTimezone TEXT NOT NULL, rrule TEXT, exdate TEXT, " +
                "deleted INTEGER NOT NULL DEFAULT 0, CHECK ((dtend IS NULL) = (rrule IS NOT NULL) AND (duration IS NULL) = (rrule IS NULL)))",
            "CREATE TABLE reminders (_id INTEGER PRIMARY KEY, event_id INTEGER, minutes INTEGER, method INTEGER)",
            "CREATE TRIGGER reminders_go AFTER DELETE ON events BEGIN DELETE FROM reminders WHERE event_id = old._id; END",
            "CREATE TABLE instances (event_id INTEGER, calendar_id INTEGER, title TEXT, begin INTEGER, end INTEGER, allDay INTEGER, eventLocation TEXT, displayColor INTEGER)",
            "INSERT INTO calendars VALUES (1, 'Personal', 'phone', 700, ${0xFF3F7F4F.toInt()}), (2, 'Holidays', 'holidays@example.org', 200, ${0xFF7F3F3F.toInt()})",
        ).forEach(db::execSQL)
        return true
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor =
        // The rows are read in (count) before another query can expand the instances again.
        on(uri, selection, selectionArgs) { table, where, args -> db.query(table, projection, where, args, null, null, sortOrder).apply { count } }

    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(uri, db.insertOrThrow(uri.pathSegments[0], null, values))

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
        on(uri, selection, selectionArgs) { table, where, args -> db.update(table, values, where, args) }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int =
        on(uri, selection, selectionArgs) { table, where, args -> db.delete(table, where, args) }

    override fun getType(uri: Uri): String? = null

    /**
     * Runs [run] on the table [uri] names, narrowed to the row an id names, after expanding instances;
     * one call at a time, as the instances table is shared by the callers' threads.
     */
    private fun <T> on(uri: Uri, selection: String?, args: Array<String>?, run: (String, String?, Array<String>?) -> T): T = synchronized(this) {
        val path = uri.pathSegments
        when {
            path[0] == "instances" -> { expand(path[2].toLong(), path[3].toLong()); run("instances", selection, args) }
            path.size == 2 -> run(path[0], listOfNotNull("_id=?", selection?.let { "($it)" }).joinToString(" AND "), arrayOf(path[1]) + args.orEmpty())
            else -> run(path[0], selection, args)
        }
    }

    /** Fills the instances table with the occurrences that touch [from]..[to]. */
    private fun expand(from: Long, to: Long) {
        db.delete("instances", null, null)
        db.rawQuery("SELECT e._id, e.calendar_id, e.title, e.dtstart, e.dtend, e.duration, e.allDay, e.eventTimezone, e.eventLocation, " +
            "e.rrule, e.exdate, c.calendar_color FROM events e JOIN calendars c ON c._id = e.calendar_id WHERE e.deleted = 0", null).use { c ->
            while (c.moveToNext()) {
                val zone = TimeZone.getTimeZone(c.getString(7))
                val allDay = c.getInt(6) != 0
                val first = if (allDay) DateTime(DateTime.UTC, c.getLong(3)).toAllDay() else DateTime(zone, c.getLong(3))
                val length = if (c.isNull(4)) Duration.parse(c.getString(5)).toMillis() else c.getLong(4) - c.getLong(3)
                var set: RecurrenceSet = if (c.isNull(9)) OfList(first) else OfRuleAndFirst(RecurrenceRule(c.getString(9)), first)
                // EXDATE may lead with a zone id: "Europe/Paris;20240105T090000,…".
                c.getString(10)?.takeIf { it.isNotBlank() }?.split(';')?.let {
                    set = Difference(set, if (it.size == 2) OfList(TimeZone.getTimeZone(it[0]), it[1]) else OfList(zone, it[0]))
                }
                for (at in set) {
                    val begin = at.timestamp
                    if (begin > to) break
                    if (begin + length < from) continue
                    db.insert("instances", null, ContentValues().apply {
                        put("event_id", c.getLong(0)); put("calendar_id", c.getLong(1)); put("title", c.getString(2))
                        put("begin", begin); put("end", begin + length); put("allDay", if (allDay) 1 else 0)
                        put("eventLocation", c.getString(8)); put("displayColor", c.getInt(11))
                    })
                }
            }
        }
    }
}
