/*
 * Runs the assistant screen under Robolectric against a local ModelServer that accepts only KEY.
 * Each test sets the assistant's URL system property to the server, saves a key and pushes the
 * Assistant screen. It then types messages written as tool calls, sends them and waits for the
 * session to settle. The checks look at the shown text, at the events the calendar now holds, or
 * at the screen navigation ends on. After each test the server is stopped and the property
 * cleared, so no URL carries over.
 */
package com.syvefen.readerscalendar

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.syvefen.readerscalendar.data.EventDetails
import com.syvefen.readerscalendar.ui.Screen
import com.syvefen.readerscalendar.ui.onThePhone
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.TextStyle
import java.util.Locale
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.ModelServer

/** The assistant's jobs through its screen, with the model's stand-in on this machine. */
@RunWith(RobolectricTestRunner::class)
class AssistantTest {
    /**
     * Starts MainActivity, and rules wraps it with onThePhone.
     */
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules = onThePhone(compose)

    /**
     * JUnit makes a new instance for each test, so each test gets a freshly started server and
     * base address.
     */
    private val server = ModelServer(KEY)
    private val base = server.start()
    private val app get() = compose.activity.application as App
    private val tomorrow = LocalDate.now().plusDays(1)

    /**
     * problemsShowTheirMessages stops the server itself, earlier, and stop is called here again.
     */
    @After fun stopServer() {
        server.stop()
        System.clearProperty(URL)
    }

    /** Opens the assistant with [key], talking to the stand-in. */
    private fun open(key: String = KEY) {
        // The URL is set before the key is saved and the screen is opened.
        System.setProperty(URL, "$base/v1/messages")
        app.assistant.saveKey(key)
        compose.runOnUiThread { compose.activity.nav.push(Screen.Assistant) }
    }

    /** Types [text], sends it, and waits until the turn has ended or asks a question. */
    private fun say(text: String) {
        // The first text field is the message box. problemsShowTheirMessages uses the last one for
        // the key prompt.
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput(text)
        compose.onNodeWithText("Send").performClick()
        settle()
    }

    private fun answer(label: String) {
        compose.onNodeWithText(label).performClick()
        settle()
    }

    /**
     * A turn that stops at a pending question also counts as settled, so the test can then answer
     * it.
     */
    private fun settle() = until { !app.session.busy || app.session.pending != null }

    /** Waits for [done], letting the main thread take what the request's thread hands it meanwhile. */
    private fun until(done: () -> Boolean) = compose.waitUntil(5_000) { compose.waitForIdle(); done() }

    /**
     * Without substring, the whole text must match.
     */
    private fun seen(text: String, substring: Boolean = false) = compose.onNodeWithText(text, substring).assertExists()

    /**
     * Saves a one-hour event tomorrow, starting at hour, on calendar 1. An empty rule makes it
     * non-repeating.
     */
    private fun save(title: String, hour: Int, rule: String = "") = app.calendars.save(EventDetails(
        calendarId = 1, title = title, start = tomorrow.atTime(hour, 0), end = tomorrow.atTime(hour + 1, 0), rrule = rule,
    ))

    /** The titles of tomorrow's events, as the calendar holds them. */
    private fun titles(): List<String> {
        val zone = ZoneId.systemDefault()
        val from = tomorrow.atStartOfDay(zone).toInstant().toEpochMilli()
        // The window is 86,400,000 ms, 24 hours from tomorrow's midnight, with no calendars
        // hidden.
        return app.calendars.occurrences(from, from + 86_400_000, emptySet()).map { it.title }
    }

    @Test fun createsThenAnswersWhatIsPlannedAndShowsItsDay() {
        open()
        say("""create_event {"title": "Dentist", "start": "${tomorrow}T09:00"}""")
        seen("✓ created : Dentist")
        say("dentist")
        val weekday = tomorrow.dayOfWeek.getDisplayName(TextStyle.FULL, Locale.ENGLISH)
        seen("Dentist, $weekday ${tomorrow}T09:00 – ${tomorrow}T10:00", substring = true)

        compose.onNodeWithText("✓ created : Dentist").performScrollTo().performClick()
        // Send being gone shows that the tap left the assistant screen.
        compose.onNodeWithText("Send").assertDoesNotExist()
        until { compose.onAllNodesWithText("Dentist", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // Tapping the created line leaves the assistant for tomorrow's Day view.
        assertEquals(Screen.Day(tomorrow), compose.activity.nav.current)
    }

    @Test fun changesAreWrittenOnlyAfterYes() {
        // Made at 8, 10, 12 and 14, so titles() lists them in that order.
        save("Alpha", 8); save("Beta", 10); save("Gamma", 12); save("Delta", 14)
        open()
        say("""find_events {"start": "$tomorrow", "end": "$tomorrow"}""")
        say("""update_event {"event": "e1", "title": "Alpha 2"}""")
        seen("Edit ?")
        answer("Yes")
        // Two changes in one question: the first asks, the second is written without asking.
        say("""update_event {"event": "e2", "title": "Beta 2"} update_event {"event": "e3", "title": "Gamma 2"}""")
        // "Yes to the rest" confirms the asked change and writes the next one unasked, leaving no
        // pending question.
        answer("Yes to the rest")
        assertEquals(null, app.session.pending)
        // A later question asks again.
        say("""update_event {"event": "e4", "title": "Delta 2"}""")
        answer("No")

        seen("✓ changed : Alpha 2")
        seen("✓ changed : Beta 2")
        seen("✓ changed : Gamma 2")
        seen("Refused")
        seen("the user refused this change: nothing was written", substring = true)
        // Only Delta, the refused change, keeps its old title.
        assertEquals(listOf("Alpha 2", "Beta 2", "Gamma 2", "Delta"), titles())
    }

    @Test fun deletesAfterYesAndAsksTheScopeOfARepeatingEvent() {
        // Gym repeats weekly, so a change to it needs a scope.
        save("Lunch", 12); save("Gym", 18, "FREQ=WEEKLY")
        open()
        say("""find_events {"start": "$tomorrow", "end": "$tomorrow"}""")
        say("""delete_event {"event": "e1"}""")
        seen("Delete ?")
        answer("Yes")
        seen("✓ deleted : Lunch")

        say("""update_event {"event": "e2", "title": "Swim"}""")
        seen("this event repeats: call again with scope", substring = true)
        // The update without a scope is turned back, and nothing is written.
        assertEquals(listOf("Gym"), titles())
    }

    @Test fun showsTheDateOnLeavingAndStartsAfresh() {
        open()
        say("""show_calendar {"date": "2031-05-14", "view": "month"}""")
        seen("it will show when the user leaves the assistant")
        compose.onNodeWithText("New conversation").performScrollTo().performClick()
        compose.onNodeWithText("it will show when the user leaves the assistant").assertDoesNotExist()

        // Tapping "Assistant" leaves the assistant screen, which opens the month the earlier call
        // asked for.
        compose.onNodeWithText("Assistant").performClick()
        compose.waitForIdle()
        assertEquals(Screen.Month(YearMonth.of(2031, 5)), compose.activity.nav.current)
    }

    @Test fun stopCancelsATurn() {
        // A server that takes the request and answers nothing until it hangs up.
        ServerSocket(0, 4, InetAddress.getLoopbackAddress()).use { silent ->
            val calls = LinkedBlockingQueue<Socket>()
            // Set only after Stop, so connections made before then are held open.
            val hangUp = AtomicBoolean(false)
            // Hangs up at once after that, also on the one retry the JDK makes of a POST.
            thread { runCatching { while (true) silent.accept().let { if (hangUp.get()) it.close() else calls.add(it) } } }
            open()
            System.setProperty(URL, "http://127.0.0.1:${silent.localPort}/v1/messages")
            compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("anything")
            compose.onNodeWithText("Send").performClick()
            // Waits for the request to arrive, so Stop interrupts a turn that is still running.
            until { calls.isNotEmpty() }
            compose.onNodeWithText("Stop").performClick()
            hangUp.set(true)
            // Closing the held sockets ends the request's blocked read.
            calls.forEach { it.close() }
            until { !app.session.busy }
            seen("Stopped.")
        }
    }

    /**
     * Tries an empty key, a wrong key, an unknown endpoint, and a server that is no longer
     * running.
     */
    @Test fun problemsShowTheirMessages() {
        open(key = "")
        say("hello")
        seen("No API key: enter one first.")

        compose.onNodeWithText("Enter an API key").performScrollTo().performClick()
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("wrong")
        compose.onNodeWithText("OK").performClick()
        say("hello")
        seen("The API key was refused.")

        app.assistant.saveKey(KEY)
        System.setProperty(URL, "$base/v1/nothing")
        say("hello")
        seen("The assistant is unavailable: 404 no such endpoint: /v1/nothing")

        // With the server stopped, the request cannot connect.
        server.stop()
        System.setProperty(URL, "$base/v1/messages")
        say("hello")
        seen("No connection: ", substring = true)
    }

    private companion object {
        const val KEY = "sk-test-key"
        /**
         * The system property the app reads for the assistant's URL.
         */
        const val URL = "readerscalendar.assistant.url"
    }
}
