/*
 * Stands in for the phone: the start launcher (README). It runs the app on Robolectric, the Android
 * host here, with the calendar provider stand-in registered and the calendar and microphone
 * permissions granted, starts MainActivity with an optional intent, runs the given steps in order,
 * and after each one prints the texts on screen and writes a PNG screenshot under target/phone/.
 *
 * Arguments (one string, parts separated by ';'), e.g. -Dphone="invite.ics; tap:Add; back":
 *   first, optionally, the intent: FILE.ics | insert | event:ID[@BEGIN_MILLIS] | time:MILLIS
 *   then the steps: tap:TEXT (the element showing TEXT) | type:TEXT (into the text field) | back
 *                   | mic:FILE.wav (what the microphone hears at the next recording)
 *                   | swipe:left | swipe:right | tapat:X,Y | drag:X,Y,DY (a long press at X,Y, then
 *                   DY down) in the screenshot's pixels | home (the app paused, the widgets' texts
 *                   printed) | restart (the app closed and opened again from the launcher)
 * The assistant's model stand-in (ModelServer) runs with the key given by -Dphone.key (default
 * "phone-key"), the model host stand-in (ModelHost) serves the voice model, and the microphone
 * (Microphone) hears silence until a mic: step. As the phone's home screen has them, one list and
 * one line widget are placed, and the read-only Holidays calendar holds a yearly Christmas Day
 * (event 1), as the phone would have synced it.
 */
package stubs

import android.Manifest
import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.provider.CalendarContract
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.syvefen.readerscalendar.MainActivity
import com.syvefen.readerscalendar.R
import com.syvefen.readerscalendar.widget.LineWidget
import com.syvefen.readerscalendar.widget.ListWidget
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.LocalDate
import java.time.ZoneOffset
import kotlin.system.exitProcess

fun main() {
    val result = JUnitCore.runClasses(Phone::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Phone {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun run() {
        val parts = System.getProperty("phone").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }
        val first = parts.firstOrNull()?.takeUnless { part ->
            listOf("tap:", "type:", "mic:", "swipe:", "tapat:", "drag:").any { part.startsWith(it) } || part in listOf("back", "home", "restart")
        }
        val steps = if (first == null) parts else parts.drop(1)
        prepare()
        holidays()
        widgets.setAlwaysRecreateViewsDuringUpdate(true)
        val list = widgets.createWidget(ListWidget::class.java, R.layout.widget_list)
        val line = widgets.createWidget(LineWidget::class.java, R.layout.widget_line)
        val key = System.getProperty("phone.key") ?: "phone-key"
        val model = ModelServer(key)
        System.setProperty("readerscalendar.assistant.url", model.start() + "/v1/messages")
        println("assistant stand-in at ${System.getProperty("readerscalendar.assistant.url")}, key: $key")
        ModelHost.start()
        Microphone.play(null)
        scenario = ActivityScenario.launch(intent(first))
        show("start")
        for ((i, step) in steps.withIndex()) {
            when {
                step.startsWith("tap:") -> tap(step.removePrefix("tap:"))
                step.startsWith("type:") -> rule.onAllNodes(hasSetTextAction()).onFirst().performTextInput(step.removePrefix("type:"))
                step == "back" -> scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                step.startsWith("mic:") -> Microphone.play(File(step.removePrefix("mic:")).absoluteFile)
                step == "swipe:left" -> rule.onRoot().performTouchInput { swipeLeft() }
                step == "swipe:right" -> rule.onRoot().performTouchInput { swipeRight() }
                step.startsWith("tapat:") -> rule.onRoot().performTouchInput { click(pixels(step)) }
                step.startsWith("drag:") -> {
                    val dy = step.substringAfterLast(',').trim().toFloat()
                    rule.onRoot().performTouchInput {
                        down(pixels(step))
                        advanceEventTime(1_000)
                        repeat(4) { moveBy(Offset(0f, dy / 4)) }
                        up()
                    }
                }
                step == "home" -> {
                    scenario.moveToState(Lifecycle.State.CREATED)
                    println("== ${i + 1} home: the widgets")
                    println("  line widget: " + texts(widgets.getViewFor(line)).joinToString(" | "))
                    val listView = widgets.getViewFor(list)
                    val rows = listView.requireViewById<ListView>(R.id.widget_list)
                    println("  list widget: " + texts(listView).joinToString(" | "))
                    for (row in 0 until rows.adapter.count) println("    " + texts(rows.adapter.getView(row, null, rows)).joinToString(" | "))
                    scenario.moveToState(Lifecycle.State.RESUMED)
                }
                step == "restart" -> {
                    scenario.close()
                    scenario = ActivityScenario.launch(intent(null))
                }
                else -> error("unknown step: $step")
            }
            show("${i + 1} $step")
        }
        scenario.close()
        ModelHost.stop()
        model.stop()
    }

    companion object {
        /** Registers the stand-ins and grants the permissions the phone's user would grant. */
        fun prepare() {
            Robolectric.setupContentProvider(CalendarProvider::class.java, CalendarContract.AUTHORITY)
            shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(
                Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR, Manifest.permission.RECORD_AUDIO,
            )
        }
    }

    private val context get() = ApplicationProvider.getApplicationContext<Application>()
    private val widgets by lazy { shadowOf(AppWidgetManager.getInstance(context)) }

    /** Puts the holiday the phone would have synced into the read-only calendar (2): a yearly all-day Christmas Day. */
    private fun holidays() {
        val day = LocalDate.now().withMonth(12).withDayOfMonth(25).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
        context.contentResolver.insert(CalendarContract.Events.CONTENT_URI, ContentValues().apply {
            put(CalendarContract.Events.CALENDAR_ID, 2L)
            put(CalendarContract.Events.TITLE, "Christmas Day")
            put(CalendarContract.Events.DTSTART, day)
            put(CalendarContract.Events.DURATION, "P1D")
            put(CalendarContract.Events.ALL_DAY, 1)
            put(CalendarContract.Events.EVENT_TIMEZONE, "UTC")
            put(CalendarContract.Events.RRULE, "FREQ=YEARLY")
        })
    }

    /** The X,Y of a step in the screenshot's pixels, as an offset in the app's root. */
    private fun pixels(step: String): Offset {
        val (x, y) = step.substringAfter(':').split(',').map { it.trim().toFloat() }
        return Offset(x, y) - rule.onRoot().fetchSemanticsNode().positionInWindow
    }

    /** The texts a widget's views show, in order. */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE || view is ListView -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotEmpty() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun intent(arg: String?): Intent {
        val intent = Intent(context, MainActivity::class.java)
        when {
            arg == null -> intent.action = Intent.ACTION_MAIN
            arg == "insert" -> intent.action = Intent.ACTION_INSERT
            arg.startsWith("event:") -> {
                val (id, begin) = (arg.removePrefix("event:").split('@') + "0")
                intent.action = Intent.ACTION_VIEW
                intent.data = Uri.parse("content://com.android.calendar/events/$id")
                intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, begin.toLong())
            }
            arg.startsWith("time:") -> {
                intent.action = Intent.ACTION_VIEW
                intent.data = Uri.parse("content://com.android.calendar/time/${arg.removePrefix("time:")}")
            }
            else -> {
                intent.action = Intent.ACTION_VIEW
                intent.setDataAndType(Uri.fromFile(File(arg).absoluteFile), "text/calendar")
            }
        }
        return intent
    }

    private fun tap(text: String) {
        val exact = rule.onAllNodesWithText(text, useUnmergedTree = true)
        val nodes = if (exact.fetchSemanticsNodes().isNotEmpty()) exact
        else rule.onAllNodesWithText(text, substring = true, useUnmergedTree = true)
        runCatching { nodes.onFirst().performScrollTo() }
        nodes.onFirst().performClick()
    }

    /** Lets the loaders finish, then prints the texts on screen and writes the screenshot. */
    private fun show(title: String) {
        repeat(6) { rule.waitForIdle(); Thread.sleep(80) }
        println("== $title")
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { println("  [${it.text}]") }
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { println("  ${it.text}") }
            node.children.forEach(::walk)
        }
        walk(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        val dir = File("target/phone").apply { mkdirs() }
        val file = File(dir, "%02d.png".format(shots++))
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("  (screenshot ${file.path})")
    }

    private var shots = 0
    private lateinit var scenario: ActivityScenario<MainActivity>
}
