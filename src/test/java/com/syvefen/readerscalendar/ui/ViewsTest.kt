/*
 * Drives the agenda, month, week and day views of MainActivity under Robolectric. Events are saved
 * straight through app.calendars, and the tests check nav.current after taps, long presses, swipes
 * and drags. Most tests save first, call reload and then wait for a title before touching it.
 * Drags are checked twice: through the screen, and through what app.calendars holds afterwards.
 * That shows both when a move is written and that nothing is written while a question is still
 * open. A second class leaves out onThePhone and installs only the stub calendar provider, so the
 * agenda has to ask for calendar access.
 */
package com.syvefen.readerscalendar.ui

import android.Manifest
import android.content.pm.PackageManager
import android.provider.CalendarContract
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.TouchInjectionScope
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.click
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.unit.dp
import com.syvefen.readerscalendar.App
import com.syvefen.readerscalendar.MainActivity
import com.syvefen.readerscalendar.data.EventDetails
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.CalendarProvider

/**
 * Converts between local date-times and epoch milliseconds in the JVM's default zone, both ways,
 * so saved and read-back times compare equal.
 */
private fun ms(t: LocalDateTime) = t.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
private fun local(ms: Long) = Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalDateTime()

/** Long-presses at [at] (the node's centre by default), then drags down by [dy] dp and lets go. */
private fun SemanticsNodeInteraction.dragDown(dy: Float, at: TouchInjectionScope.() -> Offset = { center }) =
    performTouchInput {
        down(at())
        // Holding the pointer for a second before moving makes this a long press, which the doc
        // above names as the start of the drag.
        advanceEventTime(1_000)
        // The drag is split into four equal steps of dy/4 dp, turned into pixels at the test
        // density; 60 dp moves 15 dp per step.
        repeat(4) { moveBy(Offset(0f, (dy / 4).dp.toPx())) }
        up()
    }

@RunWith(RobolectricTestRunner::class)
class ViewsTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules = onThePhone(compose)
    /**
     * Read once when the test instance is built, so every date inside one test counts from the
     * same day.
     */
    private val today = LocalDate.now()
    private val app get() = compose.activity.application as App
    private val nav get() = compose.activity.nav

    /**
     * Saves a one-hour event in calendar 1. Any non-empty rrule also sets repeat to DAILY,
     * whatever the rule says. The week test uses the returned value as the event id for
     * Screen.Event and app.calendars.event.
     */
    private fun save(title: String, start: LocalDateTime, rrule: String = "") =
        app.calendars.save(EventDetails(calendarId = 1, title = title, start = start, end = start.plusHours(1), rrule = rrule, repeat = if (rrule.isEmpty()) "" else "DAILY"))
    /**
     * Tests call this after saving behind the screen's back; the change to nav.version is made on
     * the UI thread.
     */
    private fun reload() = compose.runOnUiThread { nav.version++ }
    /** System back, once the screen on top has registered its handler. */
    private fun back() { compose.waitForIdle(); compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }; compose.waitForIdle() }
    /**
     * Opens a view, or runs an action such as Go to today, by its label in the ⋯ menu.
     */
    private fun open(view: String) { compose.onNodeWithText("⋯").performClick(); compose.onNodeWithText(view).performClick() }
    /**
     * A left swipe over the whole screen pages forward: a month in the month view, a week in the
     * week view.
     */
    private fun swipe() = compose.onRoot().performTouchInput { swipeLeft() }
    /** The local starts of the occurrences from yesterday to tomorrow. */
    private fun starts() = app.calendars.occurrences(ms(today.minusDays(1).atStartOfDay()), ms(today.plusDays(2).atStartOfDay()), emptySet()).map { local(it.begin) }.sorted()

    @Test fun agendaGroupsTheComingDaysAndOpensThem() {
        saveDentist(app)
        // Seventy days ahead lies past what the agenda first lists, so Far appears only after More
        // days.
        val far = today.plusDays(70).atTime(9, 0)
        save("Far", far)
        reload()
        compose.waitFor("Dentist")
        compose.onNodeWithText("Tomorrow").assertExists()
        compose.onNodeWithText("Far").assertDoesNotExist()
        compose.onNodeWithText("More days").performClick()
        compose.waitFor("Far")
        compose.onNodeWithText("Far").performClick()
        // The expected screen carries the event id and the occurrence's start in milliseconds. The
        // id is found by querying occurrences over Far's single hour.
        assertEquals(Screen.Event(app.calendars.occurrences(ms(far), ms(far.plusHours(1)), emptySet()).single().eventId, ms(far)), nav.current)
        // Back on the agenda, it loads again.
        back()
        compose.waitFor("Tomorrow")
        // A tap on a day header opens that day. A long press instead starts a new event, id 0, on
        // that day.
        compose.onNodeWithText("Tomorrow").performClick()
        assertEquals(Screen.Day(today.plusDays(1)), nav.current)
        back()
        compose.waitFor("Tomorrow")
        compose.onNodeWithText("Tomorrow").performTouchInput { longClick() }
        assertEquals(Screen.Edit(0, today.plusDays(1)), nav.current)
        back()
        compose.onNodeWithText("New event").performClick()
        assertEquals(Screen.Edit(0, today), nav.current)
    }

    @Config(qualifiers = "land")
    @Test fun agendaInLandscapeShowsTheMonthBesideTheList() {
        saveDentist(app)
        reload()
        compose.waitFor("Dentist")
        compose.onNodeWithText("Agenda").assertExists()
        // The header text is the full month name and year from the default locale, in lower case;
        // tapping it opens that month.
        compose.onNodeWithText(today.format(DateTimeFormatter.ofPattern("LLLL yyyy")).lowercase()).performClick()
        assertEquals(Screen.Month(YearMonth.from(today)), nav.current)
    }

    @Test fun monthMarksDaysWithEventsAndPages() {
        val month = YearMonth.from(today)
        // Every month has a 15th, so the test works in any current month.
        save("Dentist", month.atDay(15).atTime(10, 0))
        reload()
        open("Month")
        assertEquals(Screen.Month(month), nav.current)
        // Only the 15th has an event, so only its cell carries the dot.
        compose.waitFor("·")
        compose.onNodeWithText("·").performClick()
        assertEquals(Screen.Day(month.atDay(15)), nav.current)
        back()
        // Paging forward and then using Go to today must land back on the month the test started
        // in.
        swipe()
        assertEquals(Screen.Month(month.plusMonths(1)), nav.current)
        open("Go to today")
        assertEquals(Screen.Month(month), nav.current)
    }

    // A tall screen holds the grid's morning and afternoon without scrolling to them.
    @Config(qualifiers = "h1200dp")
    @Test fun weekOpensEventsAndSlotsAndDragsInQuarterHours() {
        // The week is worked out from the stored week-start setting, as the app does, so the test
        // holds whichever day starts the week.
        val start = weekStart(today, app.prefs.settings.value.weekStartsMonday)
        val dentist = save("Dentist", start.plusDays(2).atTime(10, 0))
        val gym = save("Gym", start.plusDays(1).atTime(10, 0))
        reload()
        open("Week")
        assertEquals(Screen.Week(start), nav.current)
        compose.waitFor("Dentist")
        compose.onNodeWithText("Dentist").performClick()
        assertEquals(Screen.Event(dentist, ms(start.plusDays(2).atTime(10, 0))), nav.current)
        back()
        compose.waitFor("Dentist")
        // Half an hour above the block is the slot of 9:00.
        compose.onNodeWithText("Dentist").performTouchInput { click(Offset(center.x, -26.dp.toPx())) }
        // 26 dp above the block's top is 9:30, which falls in the hour slot that starts at 9:00. A
        // new event, id 0, opens at that hour.
        assertEquals(Screen.Edit(0, start.plusDays(2), java.time.LocalTime.of(9, 0)), nav.current)
        back()
        compose.waitFor("Dentist")
        // 52 dp is an hour: 68 minutes down snaps to 75, a resize of 30 to 30.
        compose.onNodeWithText("Dentist").dragDown(52f * 68 / 60)
        // A single event is written as soon as it is dropped, with no question first.
        assertEquals(start.plusDays(2).atTime(11, 15), app.calendars.event(dentist, 0)!!.start)
        // The dropped block shows its new times until the grid has reloaded.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("11:15", substring = true).fetchSemanticsNodes().isEmpty() }
        // The press lands 42 dp down the node, near the lower edge of an hour-tall block of 52 dp,
        // so it drags the end. 26 dp is half an hour, so the end moves from 11:00 to 11:30.
        compose.onNodeWithText("Gym").dragDown(26f) { Offset(center.x, 42.dp.toPx()) }
        assertEquals(start.plusDays(1).atTime(11, 30), app.calendars.event(gym, 0)!!.end)
        swipe()
        assertEquals(Screen.Week(start.plusWeeks(1)), nav.current)
    }

    @Config(qualifiers = "h1200dp")
    @Test fun dayPagesAndAsksWhichOccurrencesAMoveTakes() {
        val yesterday = today.minusDays(1)
        // Three daily occurrences at 10:00: yesterday, today and tomorrow, the exact span starts()
        // reads.
        save("Run", yesterday.atTime(10, 0), "FREQ=DAILY;COUNT=3")
        reload()
        open("Day")
        assertEquals(Screen.Day(today), nav.current)
        compose.waitFor("Run")
        // Nothing is written before the choice.
        compose.onNodeWithText("Run").dragDown(60f)
        val before = listOf(yesterday.atTime(10, 0), today.atTime(10, 0), today.plusDays(1).atTime(10, 0))
        assertEquals(before, starts())
        compose.onNodeWithText("This and following").assertExists()
        // This event moves only today's occurrence, by an hour; yesterday's and tomorrow's keep
        // 10:00.
        compose.onNodeWithText("This event").performClick()
        val after = listOf(yesterday.atTime(10, 0), today.atTime(11, 0), today.plusDays(1).atTime(10, 0))
        assertEquals(after, starts())
        // A right swipe pages back one day.
        compose.onRoot().performTouchInput { swipeRight() }
        assertEquals(Screen.Day(yesterday), nav.current)
        compose.waitFor("Run")
        // The first occurrence has no "following" choice; leaving the question writes nothing.
        compose.onNodeWithText("Run").dragDown(60f)
        compose.onNodeWithText("This and following").assertDoesNotExist()
        // Back dismisses the question without choosing anything.
        back()
        // The block goes back to its stored start, without the dropped range.
        compose.waitUntil(5_000) { compose.onAllNodesWithText(" – ", substring = true).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("10:00 AM").assertExists()
        // New event in the day view starts on the day shown.
        compose.onNodeWithText("New event").performClick()
        assertEquals(Screen.Edit(0, yesterday), nav.current)
        // The dismissed drag on yesterday's occurrence changed nothing in storage.
        assertEquals(after, starts())
    }
}

/**
 * Installs only the stub CalendarProvider, with no onThePhone, and gives calendar permission by
 * hand partway through the test.
 */
@RunWith(RobolectricTestRunner::class)
class AgendaWithoutAccessTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * The outer rule registers the provider under the calendar authority before compose launches
     * MainActivity, so the activity's first queries reach it.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                Robolectric.setupContentProvider(CalendarProvider::class.java, CalendarContract.AUTHORITY)
                base.evaluate()
            }
        }
    }.around(compose)

    @Test fun aRowAsksForCalendarAccess() {
        val activity = compose.activity
        saveDentist(activity.application as App)
        // Taken before the tap, so the request the tap makes can be told apart by identity.
        val atStart = shadowOf(activity).lastRequestedPermission
        compose.onNodeWithText("Allow calendar access").performClick()
        val asked = shadowOf(activity).lastRequestedPermission
        assertNotSame(atStart, asked)
        assertEquals(listOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR), asked.requestedPermissions.toList())
        // The grant and the result callback are both delivered by hand, with the same request
        // code, so the activity sees a normal answer and the agenda can show the event.
        shadowOf(activity.application).grantPermissions(*asked.requestedPermissions)
        compose.runOnUiThread {
            @Suppress("DEPRECATION")
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(2) { PackageManager.PERMISSION_GRANTED })
        }
        compose.waitFor("Dentist")
        compose.onNodeWithText("Allow calendar access").assertDoesNotExist()
    }
}
