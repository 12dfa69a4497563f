/*
 * Runs the app's single activity. It turns incoming intents into a stack of screens on Nav: shared
 * or opened .ics files, insert requests, event links and time links. Compose then draws whichever
 * screen is current. Nav.version is incremented whenever calendar data may have changed: after
 * permission answers, on every resume, and after calendar provider changes settle. The provider
 * observer is registered only while resumed with permission and is removed on pause, when widgets
 * are also refreshed. Each handled intent resets to home, pushes the default view for the relevant
 * date and then the target screen.
 */
package com.syvefen.readerscalendar

import android.Manifest
import android.content.ContentUris
import android.content.Intent
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.CalendarContract
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.platform.LocalView
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.syvefen.readerscalendar.data.DefaultView
import com.syvefen.readerscalendar.data.looksLikeIcs
import com.syvefen.readerscalendar.data.parseIcs
import com.syvefen.readerscalendar.ui.AgendaScreen
import com.syvefen.readerscalendar.ui.AssistantScreen
import com.syvefen.readerscalendar.ui.CalendarsScreen
import com.syvefen.readerscalendar.ui.DayScreen
import com.syvefen.readerscalendar.ui.EditScreen
import com.syvefen.readerscalendar.ui.EventScreen
import com.syvefen.readerscalendar.ui.ImportScreen
import com.syvefen.readerscalendar.ui.LocalColors
import com.syvefen.readerscalendar.ui.MonthScreen
import com.syvefen.readerscalendar.ui.Nav
import com.syvefen.readerscalendar.ui.ReaderTheme
import com.syvefen.readerscalendar.ui.Screen
import com.syvefen.readerscalendar.ui.SettingsScreen
import com.syvefen.readerscalendar.ui.WeekScreen
import com.syvefen.readerscalendar.ui.weekStart
import com.syvefen.readerscalendar.widget.CalendarWidgets
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId

class MainActivity : ComponentActivity() {

    /**
     * Public and handed to every screen composable, so its stack and version are the navigation
     * state the whole activity shares.
     */
    val nav = Nav()

    private val permission =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            // Runs whatever the user answers, so the current screen is redrawn either way.
            nav.version++
        }

    // Hands the microphone answer back to the waiting caller.
    private val microphone =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            microphoneAnswer?.invoke(it)
            microphoneAnswer = null
        }
    /**
     * Holds one pending caller at a time. A second withMicrophone before the first answer replaces
     * it, and the earlier callback is never invoked.
     */
    private var microphoneAnswer: ((Boolean) -> Unit)? = null

    /**
     * Answers synchronously with true when the permission is already held. Otherwise it stores
     * then and answers once the system dialog returns.
     */
    fun withMicrophone(then: (Boolean) -> Unit) {
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.RECORD_AUDIO,
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            then(true)
        } else {
            microphoneAnswer = then
            microphone.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    fun askPermission() = permission.launch(
        arrayOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
    )

    /**
     * Bound to the main looper, so observer callbacks and the reread both run on the UI thread
     * where nav is used.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val reread = Runnable { nav.version++ }
    private val observer = object : ContentObserver(handler) {
        override fun onChange(selfChange: Boolean) {
            // Coalesce bursts of changes into a single reread.
            handler.removeCallbacks(reread)
            // For example, three provider changes 100 ms apart cancel each other's pending reread,
            // so a single version bump happens 500 ms after the last one.
            handler.postDelayed(reread, 500)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val app = application as App

        // Checked on every creation, including recreation, so the request repeats until calendar
        // access is granted.
        if (!app.calendars.hasPermission()) askPermission()

        // A non-null bundle means the activity was recreated from saved state.
        handle(intent, restored = savedInstanceState != null)
        // Only a fresh start that the intent left at the base entry gets today's default view
        // pushed.
        if (savedInstanceState == null && nav.stack.size == 1) pushDefaultView(LocalDate.now())

        setContent {
            val s by app.prefs.settings.collectAsState()
            ReaderTheme(s) {
                Bars()
                when (val screen = nav.current) {
                    is Screen.Agenda -> AgendaScreen(nav, app)
                    is Screen.Assistant -> AssistantScreen(nav, app)
                    is Screen.Month -> MonthScreen(nav, app, screen.month)
                    is Screen.Week -> WeekScreen(nav, app, screen.start, screen.workdays)
                    is Screen.Day -> DayScreen(nav, app, screen.date)
                    is Screen.Event -> key(screen.id, screen.begin) {
                        // The key makes a different id or begin start a fresh EventScreen instead
                        // of reusing remembered state.
                        EventScreen(nav, app, screen.id, screen.begin)
                    }
                    is Screen.Edit -> EditScreen(
                        nav, app, screen.id, screen.date, screen.time, screen.begin,
                        screen.scope, screen.draft,
                    )
                    is Screen.Import -> key(screen.events) {
                        ImportScreen(nav, app, screen.events)
                    }
                    is Screen.Calendars -> CalendarsScreen(nav, app)
                    is Screen.Settings -> SettingsScreen(nav, app)
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls see this one, not the launch intent.
        setIntent(intent)
        handle(intent)
    }

    override fun onResume() {
        super.onResume()
        // Bumped unconditionally so changes made while the activity was in the background are read
        // again.
        nav.version++
        if ((application as App).calendars.hasPermission()) {
            runCatching {
                // The true flag also reports changes to descendant URIs. Failures are swallowed,
                // leaving the screen without live updates.
                contentResolver.registerContentObserver(CalendarContract.CONTENT_URI, true, observer)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        runCatching { contentResolver.unregisterContentObserver(observer) }
        // Drops any pending debounced reread so it cannot fire while paused.
        handler.removeCallbacks(reread)
        CalendarWidgets.refresh(this)
    }

    /**
     * Pushes the view a date is entered from: Day, Week, Workdays or Month, per
     * the user's default view in settings. Agenda pushes nothing.
     */
    private fun pushDefaultView(date: LocalDate) {
        val s = (application as App).prefs.settings.value
        when (s.defaultView) {
            DefaultView.AGENDA -> Unit
            DefaultView.DAY -> nav.push(Screen.Day(date))
            DefaultView.WEEK -> nav.push(Screen.Week(weekStart(date, s.weekStartsMonday)))
            DefaultView.WORKDAYS -> nav.push(
                Screen.Week(weekStart(date, weekStartsMonday = true), workdays = true)
            )
            DefaultView.MONTH -> nav.push(Screen.Month(YearMonth.from(date)))
        }
    }

    /** The .ics behind an intent, whether sent as a stream, sent as text or opened as a link. */
    private fun calendarFile(intent: Intent?): String? {
        if (intent == null) return null
        val send = intent.action == Intent.ACTION_SEND
        if (!send && intent.action != Intent.ACTION_VIEW) return null
        if (send) {
            @Suppress("DEPRECATION")
            val stream = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
            // Without a stream, plain text counts only when it looks like iCalendar content.
            if (stream == null) {
                val text = intent.getStringExtra(Intent.EXTRA_TEXT)
                return text?.takeIf { looksLikeIcs(it) }
            }
            // Calendar provider URIs are not files, so they are left for the event and time
            // branches in handle.
            if (stream.authority == "com.android.calendar") return null
            // A failed or null open yields an empty string rather than null, so handle still
            // treats it as a file. Bytes are decoded with the platform default charset.
            return runCatching {
                contentResolver.openInputStream(stream)
                    ?.use { String(it.readNBytesCompat(4_000_000)) }
            }.getOrNull().orEmpty()
        }
        val uri = intent.data ?: return null
        if (uri.authority == "com.android.calendar") return null
        return runCatching {
            contentResolver.openInputStream(uri)
                ?.use { String(it.readNBytesCompat(4_000_000)) }
        }.getOrNull().orEmpty()
    }

    private fun InputStream.readNBytesCompat(limit: Int): ByteArray {
        // Reads at most limit bytes, stopping early at the end of the stream.
        val out = ByteArrayOutputStream()
        val chunk = ByteArray(16_384)
        while (out.size() < limit) {
            // Each read asks only for what remains, so with limit 4,000,000 the last 16,384-byte
            // chunk is shortened and the total never exceeds the limit.
            val read = read(chunk, 0, minOf(chunk.size, limit - out.size()))
            if (read < 0) break
            out.write(chunk, 0, read)
        }
        return out.toByteArray()
    }

    private fun handle(intent: Intent?, restored: Boolean = false) {
        // The data URI is read before action is cleared at the end, and it drives the event and
        // time branches.
        val uri = intent?.data
        // When restored, an empty file result is not handled again.
        val file = calendarFile(intent)?.takeIf { !restored || it.isNotEmpty() }
        when {
            // Calendar files shared or opened into the app.
            file != null -> {
                // Unparseable content becomes an empty list, so the import screen is still shown.
                val events = runCatching { parseIcs(file) }.getOrElse { emptyList() }
                nav.home()
                // The first event's start picks the date under the import; with no events the
                // default view opens on today.
                val date = events.firstOrNull()?.details?.start?.toLocalDate() ?: LocalDate.now()
                pushDefaultView(date)
                nav.push(Screen.Import(events))
            }

            intent?.action == Intent.ACTION_INSERT -> {
                // "Create event" from another app: a blank editor over the default view.
                nav.home()
                pushDefaultView(LocalDate.now())
                nav.push(Screen.Edit(0))
            }

            uri?.path?.startsWith("/events/") == true -> {
                // parseId reads the last path segment; a non-numeric one gives null and the link
                // is ignored.
                val id = runCatching { uri.let(ContentUris::parseId) }.getOrNull()
                if (id != null) {
                    // A missing extra reads as 0, which below means today's default view.
                    val begin = intent?.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0L) ?: 0L
                    // Event links open over the default view of the event's day.
                    nav.home()
                    val date = if (begin > 0) Instant.ofEpochMilli(begin)
                        .atZone(ZoneId.systemDefault()).toLocalDate() else LocalDate.now()
                    pushDefaultView(date)
                    nav.push(Screen.Event(id, begin))
                }
            }

            uri?.path?.startsWith("/time") == true -> {
                // For example, a path ending in 1700000000000 gives that instant's local date; a
                // non-numeric segment gives null and only home is shown.
                val millis = uri.lastPathSegment?.toLongOrNull()
                val date = millis?.let {
                    Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault()).toLocalDate()
                }
                nav.home()
                // Only a day other than today is pushed on top.
                if (date != null && date != LocalDate.now()) nav.push(Screen.Day(date))
            }
        }
        // With no action left, calendarFile and the insert branch no longer match if this intent
        // is handled again, though the data URI branches still can.
        intent?.action = null // mark the intent as handled
    }
}

/**
 * Keeps the status and navigation bar icons legible with the theme, without painting the bars:
 * whenever the theme turns dark or light, both bars switch their icons to match.
 */
@Composable
private fun Bars() {
    val view = LocalView.current
    val c = LocalColors.current
    val dark = c.isDark
    // Keyed on dark, so the work reruns only when the theme flips, not on every recomposition.
    LaunchedEffect(dark) {
        // Does nothing when the view's context is not a ComponentActivity.
        val window = (view.context as? ComponentActivity)?.window ?: return@LaunchedEffect
        val controller = WindowInsetsControllerCompat(window, view)

        // The dark theme has dark backgrounds: the icons must be whitened.
        controller.isAppearanceLightStatusBars = !c.isDark
        controller.isAppearanceLightNavigationBars = !c.isDark
    }
}
