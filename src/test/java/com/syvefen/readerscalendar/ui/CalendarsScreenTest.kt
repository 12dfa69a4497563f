/*
 * Holds the setup shared by the screen tests and checks that hiding a calendar removes its events
 * from the agenda. onThePhone installs the calendar provider and grants calendar access first, and
 * only then lets the wrapped compose rule launch MainActivity, so the activity starts with both in
 * place. saveDentist and waitFor seed an event and wait for the background loaders.
 */
package com.syvefen.readerscalendar.ui

import android.Manifest
import android.app.Application
import android.provider.CalendarContract
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.syvefen.readerscalendar.App
import com.syvefen.readerscalendar.MainActivity
import com.syvefen.readerscalendar.data.EventDetails
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.CalendarProvider

/** The calendar provider stand-in, calendar access, then MainActivity through [compose]. */
internal fun onThePhone(compose: TestRule): RuleChain = RuleChain.outerRule { base, _ ->
    object : Statement() {
        override fun evaluate() {
            Robolectric.setupContentProvider(CalendarProvider::class.java, CalendarContract.AUTHORITY)
            shadowOf(ApplicationProvider.getApplicationContext<Application>())
                .grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
            base.evaluate()
        }
    }
}.around(compose)

/** Saves "Dentist" in the phone's writable calendar (1) tomorrow at 10:00. */
internal fun saveDentist(app: App) {
    val start = LocalDate.now().plusDays(1).atTime(10, 0)
    app.calendars.save(EventDetails(calendarId = 1, title = "Dentist", start = start, end = start.plusHours(1)))
}

/** Waits for the loaders, which run off the main thread, to show [text] [count] times. */
internal fun AndroidComposeTestRule<*, *>.waitFor(text: String, count: Int = 1) =
    waitUntil(5_000) { onAllNodesWithText(text).fetchSemanticsNodes().size == count }

@RunWith(RobolectricTestRunner::class)
class CalendarsScreenTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules = onThePhone(compose)

    @Test fun hidingACalendarTakesItsEventsOffTheAgenda() {
        val app = compose.activity.application as App
        saveDentist(app)
        // The event was saved outside the UI; bumping nav.version on the UI thread is how the test
        // gets the agenda to load again.
        compose.runOnUiThread { compose.activity.nav.version++ }
        compose.waitFor("Dentist")
        compose.onNodeWithText("⋯").performClick()
        compose.onNodeWithText("Calendars").performClick()
        compose.waitFor("Personal")
        compose.onNodeWithText("Personal").performClick()
        // Tapping the calendar's row stores its id, 1, in the hidden set straight away.
        assertEquals(setOf(1L), app.prefs.settings.value.hiddenCalendars)
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        // After going back, the agenda must drop Dentist within the wait.
        compose.waitFor("Dentist", 0)
    }
}
