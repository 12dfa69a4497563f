/*
 * Runs the event, editor and import screens by launching MainActivity in each test through
 * ActivityScenario, from a calendar content link, an insert intent or an .ics file. Before each
 * launch, setUp installs the calendar provider and grants calendar access. The compose rule is
 * empty because the activity comes from the scenario rather than the rule. Helpers wait up to five
 * seconds for text before tapping, read the Nav stack from the activity and answer text prompts.
 * Results are checked on screen, in nav().stack and through app.calendars; the last tests call
 * TimeMask, endsBeforeStart and saveEvent directly.
 */
package com.syvefen.readerscalendar.ui

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.provider.CalendarContract
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.syvefen.readerscalendar.App
import com.syvefen.readerscalendar.MainActivity
import com.syvefen.readerscalendar.data.EventDetails
import com.syvefen.readerscalendar.data.Scope
import com.syvefen.readerscalendar.data.repeatOf
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowToast
import stubs.CalendarProvider
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId

/** The event, editor and import screens and the intents that open them, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class EventScreensTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * The application context is the App instance, whose calendars seed and check events.
     */
    private val app get() = ApplicationProvider.getApplicationContext<App>()
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before fun setUp() {
        Robolectric.setupContentProvider(CalendarProvider::class.java, CalendarContract.AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
    }

    /**
     * The dates fall in March 2030; 4 March is a Monday and 5 March a Tuesday, as the screens
     * show.
     */
    private fun at(day: Int, hour: Int) = LocalDateTime.of(2030, 3, day, hour, 0)
    private fun ms(t: LocalDateTime) = t.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
    /** "Run", every day for three days from 4 March 2030 at 9:00, in Personal. */
    private fun run() = app.calendars.save(EventDetails(calendarId = 1, title = "Run", start = at(4, 9), end = at(4, 10),
        location = "Main St", description = "Route at https://example.com/run", reminderMinutes = 10,
        rrule = "FREQ=DAILY;COUNT=3", repeat = repeatOf("FREQ=DAILY;COUNT=3")))
    /** The titles and days of the occurrences from 4 to 7 March 2030. */
    private fun week() = app.calendars.occurrences(ms(at(4, 0)), ms(at(7, 0)), emptySet()).map {
        "${it.title} ${Instant.ofEpochMilli(it.begin).atZone(ZoneId.systemDefault()).dayOfMonth}"
    }

    private fun launch(intent: Intent) { scenario = ActivityScenario.launch(intent) }
    /**
     * A view intent on the calendar provider's authority, sent explicitly to MainActivity.
     */
    private fun link(path: String) = Intent(Intent.ACTION_VIEW, Uri.parse("content://com.android.calendar/$path"))
        .setClass(app, MainActivity::class.java)
    /**
     * onActivity runs the block on the main thread before returning, so n is set by the time it is
     * read.
     */
    private fun nav(): Nav { lateinit var n: Nav; scenario.onActivity { n = it.nav }; return n }

    private fun count(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().size
    /** The node showing [text], once it is there. */
    private fun see(text: String): SemanticsNodeInteraction {
        rule.waitUntil(5_000) { count(text) > 0 }
        // The first match is taken, since a text may appear on more than one node.
        return rule.onAllNodesWithText(text).onFirst()
    }
    private fun tap(text: String) = see(text).performClick()
    /** Types [text] into the open prompt and confirms it. */
    private fun answer(text: String) {
        // The prompt's field is the first node that accepts text; its text is replaced rather than
        // appended to.
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement(text)
        tap("OK")
    }

    @Test fun eventShowsItsDetailsOpensLinksStepsAndDeletes() {
        val id = run()
        launch(link("events/$id").putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, ms(at(5, 9))))
        see("tuesday 5 march 2030")
        listOf("Run", "Every day", "10 minutes before", "Personal · phone").forEach { see(it) }
        // Opening by link puts the agenda under the event on the stack.
        assertEquals(listOf(Screen.Agenda, Screen.Event(id, ms(at(5, 9)))), nav().stack.toList())
        // The place opens in a maps app; without one, a notice says so.
        tap("Main St")
        // The place goes out as a geo query with the location URL-encoded.
        scenario.onActivity { assertEquals("geo:0,0?q=Main%20St", shadowOf(it).nextStartedActivity.dataString) }
        // From here Robolectric refuses to start an activity that no installed app resolves, so
        // the same tap finds none.
        shadowOf(app).checkActivities(true)
        tap("Main St")
        assertEquals("No app can open this.", ShadowToast.getTextOfLatestToast())
        tap("Next")
        see("wednesday 6 march 2030")
        // Deleting an occurrence asks which ones; the last one has "following" too.
        tap("Delete")
        see("This and following"); see("All events")
        tap("This event")
        rule.waitUntil(5_000) { nav().current == Screen.Agenda }
        // Only the 6 March occurrence is gone.
        assertEquals(listOf("Run 4", "Run 5"), week())
    }

    @Test fun readOnlyEventSaysSo() {
        val id = app.calendars.save(EventDetails(calendarId = 2, title = "Holiday", allDay = true, start = at(5, 0), end = at(5, 0)))
        launch(link("events/$id"))
        see("This event is read-only.")
        see("All day")
        assertEquals(0, count("Edit"))
    }

    @Test fun editingOneOccurrenceSavesItAndShowsItsDay() {
        val id = run()
        launch(link("events/$id").putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, ms(at(5, 9))))
        tap("Edit")
        tap("This event")
        // The title is edited through a prompt opened by tapping its current text.
        tap("Run")
        answer("Swim")
        tap("Save")
        // After one occurrence is saved, that occurrence's day is shown above the agenda.
        rule.waitUntil(5_000) { nav().current == Screen.Day(LocalDate.of(2030, 3, 5)) }
        assertEquals(listOf(Screen.Agenda, Screen.Day(LocalDate.of(2030, 3, 5))), nav().stack.toList())
        assertEquals(listOf("Run 4", "Swim 5", "Run 6"), week())
    }

    @Test fun newEventFromAnInsertChecksItsEndAndReportsAFailedSave() {
        launch(Intent(Intent.ACTION_INSERT).setClass(app, MainActivity::class.java))
        see("New event")
        // An insert opens a new event, Edit(0), over the agenda, in Personal by default.
        assertEquals(listOf(Screen.Agenda, Screen.Edit(0)), nav().stack.toList())
        see("Personal")
        tap("Title")
        answer("Lunch")
        tap("Start time · End time")
        // The time prompt asks for the start and then the end; digits are typed without a colon
        // and masked into times, so 1230 is 12:30 and 1130 is an end before it.
        answer("1230")
        answer("1130")
        tap("Save")
        see("The end is before the start.")
        tap("Start time · End time")
        // OK keeps the start as it is, and the end then becomes 13:30.
        tap("OK")
        answer("1330")
        see("10 minutes before").performScrollTo().performClick()
        tap("1 hour before")
        // A provider that refuses the write.
        ShadowContentResolver.registerProviderInternal(CalendarContract.AUTHORITY, object : ContentProvider() {
            override fun onCreate() = true
            override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
            override fun insert(u: Uri, v: ContentValues?): Uri = throw SecurityException("denied")
            override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
            override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
            override fun getType(u: Uri): String? = null
        })
        tap("Save")
        see("Could not save: denied")
        // With CalendarProvider registered again, the same save succeeds.
        Robolectric.setupContentProvider(CalendarProvider::class.java, CalendarContract.AUTHORITY)
        tap("Save")
        rule.waitUntil(5_000) { nav().current == Screen.Agenda }
        val today = LocalDate.now()
        // No date was chosen, so the event falls on today.
        val saved = app.calendars.occurrences(ms(today.atStartOfDay()), ms(today.plusDays(1).atStartOfDay()), emptySet()).single()
        val e = app.calendars.event(saved.eventId, 0)!!
        assertEquals(listOf("Lunch", today.atTime(12, 30), today.atTime(13, 30), 60, 1L),
            listOf(e.title, e.start, e.end, e.reminderMinutes, e.calendarId))
    }

    private fun ics(vararg events: String) = File.createTempFile("invite", ".ics").apply {
        // Each argument is title@day: Concert@10 becomes a floating 20:00–22:00 event on 10 April
        // 2030 at Hall, with the title as its UID.
        writeText("BEGIN:VCALENDAR\r\nVERSION:2.0\r\n" + events.joinToString("") {
            val (title, day) = it.split('@')
            "BEGIN:VEVENT\r\nUID:$title\r\nSUMMARY:$title\r\nLOCATION:Hall\r\nDTSTART:203004${day}T200000\r\nDTEND:203004${day}T220000\r\nEND:VEVENT\r\n"
        } + "END:VCALENDAR\r\n")
    }
    /**
     * Opens the file as a file URI with the text/calendar type.
     */
    private fun open(file: File) = launch(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "text/calendar")
        .setClass(app, MainActivity::class.java))

    @Test fun importOneEventAddsItThroughThePrefilledEditor() {
        open(ics("Concert@10"))
        see("Import"); see("Concert"); see("Hall")
        tap("Add")
        see("New event")
        see("Personal")
        tap("Save")
        // After Save the import screen marks the event as already in Personal.
        see("Already in Personal")
        assertEquals(LocalDateTime.of(2030, 4, 10, 20, 0), app.calendars.event(
            app.calendars.occurrences(ms(LocalDateTime.of(2030, 4, 10, 0, 0)), ms(LocalDateTime.of(2030, 4, 11, 0, 0)), emptySet())
                .single().eventId, 0)?.start)
    }

    @Test fun importSeveralAddsAllToAChosenCalendar() {
        // Concert is already in Personal: adding all adds only Play.
        app.calendars.save(EventDetails(calendarId = 1, title = "Concert", start = LocalDateTime.of(2030, 4, 10, 20, 0),
            end = LocalDateTime.of(2030, 4, 10, 22, 0)))
        open(ics("Concert@10", "Play@12"))
        see("Concert"); see("Play")
        // A tap before the calendars have loaded only says none can take the events: then again,
        // once they are there (a tap while the menu opens would land on it).
        tap("Add all")
        rule.waitUntil(5_000) { count("Personal") > 0 || count("read-only") > 0 }
        if (count("Personal") == 0) { Thread.sleep(1_000); tap("Add all") }
        tap("Personal")
        // Both rows end up marked, and the Add all button is gone.
        rule.waitUntil(5_000) { count("Already in Personal") == 2 }
        assertEquals(0, count("Add all"))
        // Concert is not duplicated: the three days hold one Concert and one Play.
        assertEquals(listOf("Concert", "Play"), app.calendars.occurrences(ms(LocalDateTime.of(2030, 4, 10, 0, 0)),
            ms(LocalDateTime.of(2030, 4, 13, 0, 0)), emptySet()).map { it.title })
    }

    @Test fun importOfABrokenFileSaysItHoldsNoEvents() {
        open(File.createTempFile("broken", ".ics").apply { writeText("not a calendar") })
        see("No events in this file.")
    }

    @Test fun timeLinkOpensItsDay() {
        // A time link carries epoch milliseconds and opens the Day screen of that local date.
        launch(link("time/${ms(at(5, 12))}"))
        rule.waitUntil(5_000) { nav().current == Screen.Day(LocalDate.of(2030, 3, 5)) }
    }

    @Test fun timeMaskFormsAndReadsTimes() {
        val typed = TimeMask("")
        // apply takes the raw text and returns what the field shows, given what it showed before;
        // typing 123 gives 1:23.
        assertEquals(listOf("1:", "12:", "1:23", "12:34"), listOf("1", "12", "123", "1234").map(typed::apply))
        // Hours past 23 keep one digit; an erased colon drops the last hour digit; a second
        // separator fixes the hours shown.
        assertEquals("2:5", TimeMask("").apply("25"))
        assertEquals("1:23", TimeMask("1:23").apply("1:23:"))
        assertEquals("17:8", TimeMask("").apply("178"))
        assertEquals("1:30", TimeMask("12:30").apply("1230"))
        val cut = TimeMask("1")
        assertEquals(listOf("1:", "1:2"), listOf("1::", "1:2").map(cut::apply))
        // parse reads a single minute digit as tens, so 9:5 is 09:50, and an empty minute as 00;
        // 24:00 and letters give null.
        assertEquals(listOf(LocalTime.of(9, 50), LocalTime.of(12, 0), null, null),
            listOf("9:5", "12:", "24:00", "ab").map { TimeMask.parse(it) })
    }

    @Test fun endBeforeStartComparesDaysForAllDayEvents() {
        val e = EventDetails(start = at(5, 10), end = at(5, 10))
        // Timed events compare times, while all-day events compare dates only, so 09:00 on the
        // same day is not before the start but 4 March is.
        assertEquals(listOf(false, true, false, true), listOf(
            e, e.copy(end = at(5, 9)), e.copy(allDay = true, end = at(5, 9)), e.copy(allDay = true, end = at(4, 10)),
        ).map(::endsBeforeStart))
    }

    @Test fun saveEventWritesTheScopeItWasOpenedIn() {
        val id = run()
        val second = app.calendars.event(id, ms(at(5, 9)))!!
        // saveEvent gets the edited event, the event as it was opened, the begin of the opened
        // occurrence and the scope.
        saveEvent(app, second.copy(title = "Swim"), second, ms(at(5, 9)), Scope.THIS)
        assertEquals(listOf("Run 4", "Swim 5", "Run 6"), week())
        val third = app.calendars.event(id, ms(at(6, 9)))!!
        saveEvent(app, third.copy(title = "Jog"), third, ms(at(6, 9)), Scope.FOLLOWING)
        assertEquals(listOf("Run 4", "Swim 5", "Jog 6"), week())
        // The whole series into another calendar moves it there under a new id.
        val series = app.calendars.event(id, 0)!!
        // Moving the series to calendar 2 returns a new id, and the old id no longer reads back.
        val moved = saveEvent(app, series.copy(calendarId = 2), series, 0, Scope.SERIES)
        assertEquals(listOf(null, 2L), listOf(app.calendars.event(id, 0), app.calendars.event(moved, 0)?.calendarId))
    }
}
