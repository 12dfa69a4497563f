/*
 * Runs one assistant turn at a time and exposes its progress as observable Compose state. A
 * question is trimmed, checked against the stored key, prefixed with the date context and handed
 * to the api on the IO dispatcher, with a callback that routes tool calls into AssistantTools.
 * When a tool needs consent, confirm adds a question line and suspends on a CompletableDeferred
 * until answer completes it; refusePending answers no when a turn ends or is stopped. The turn's
 * outcome kind is mapped to an answer line or a problem message. The host members turn times,
 * reminders and repeat rules into readable text, and post written changes and navigation requests
 * onto the main scope.
 */
package com.syvefen.readerscalendar

import android.text.format.DateFormat
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.syvefen.readerscalendar.data.AssistantHost
import com.syvefen.readerscalendar.data.AssistantSpec
import com.syvefen.readerscalendar.data.AssistantTools
import com.syvefen.readerscalendar.data.ClaudeApi
import com.syvefen.readerscalendar.data.Done
import com.syvefen.readerscalendar.data.HttpReply
import com.syvefen.readerscalendar.data.Proposal
import com.syvefen.readerscalendar.data.StoreBook
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.CancellationException

/**
 * The assistant, wired to the running app. It holds the conversation and acts
 * as the host the api and tools layer reaches; [newConversation] starts a
 * fresh one.
 */
class AssistantSession(private val app: App) : AssistantHost {
    /** What is said, in order — questions, answers, problems, confirmations, and what was written. */
    val lines: SnapshotStateList<Line> = mutableStateListOf()

    /** Whether an ask is in flight. Set straight away, so that tapping a second
     *  time before the first has come back cannot start a second. */
    var busy by mutableStateOf(false)
        private set

    /** The change waiting to be answered for. */
    var pending by mutableStateOf<Line.Question?>(null)
        private set

    /** Where the screen is asked to take the reader: a date and the view to open it in. */
    var toShow by mutableStateOf<Pair<LocalDate, String>?>(null)

    /** How many changes the assistant has written; counts up with every change. */
    var written by mutableIntStateOf(0)
        private set

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later turns and posts
     * from did and show still run.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * Holds the running turn so that stop can cancel it.
     */
    private var job: Job? = null
    /** Set when the reader says yes to all remaining changes; reset with every new question. */
    private var yesToTheRest = false

    // What is carried between turns.
    private val messages = mutableListOf<JsonObject>()
    /**
     * Replaced in newConversation, so each conversation starts with a new StoreBook over the app's
     * calendars; this session is passed in as the host.
     */
    private var tools = AssistantTools(StoreBook(app.calendars), this)
    /**
     * The api uses post as its only transport and supplies the headers and body itself.
     */
    private val api = ClaudeApi(::post)

    /** The confirmation being waited on, completed by [answer]. */
    private var answer: CompletableDeferred<Boolean>? = null

    /** Sends a question to the model, prefixed with the current date context.
     *  Does nothing when there is nothing to say or an ask is already running. */
    fun send(text: String) {
        val message = text.trim()
        if (message.isEmpty() || busy) return
        // Added before the key check, so a missing key still shows the question followed by the
        // problem line.
        lines.add(Line.Asked(message))
        val key = app.assistant.key
        if (key.isBlank()) {
            lines.add(Line.Problem(app.getString(R.string.assistant_no_key)))
            return
        }
        // Set on the main thread before the launch, so a second send returns at the busy check.
        busy = true
        // A yes-to-all from an earlier question does not carry into this one.
        yesToTheRest = false
        val settings = app.prefs.settings.value
        val context =
            AssistantSpec.context(LocalDateTime.now(), ZoneId.systemDefault(), settings.weekStartsMonday)
        // The context goes on the first line and the question after it; the visible line keeps
        // only the question.
        val content = "$context\n$message"
        // The turn runs on the main scope; the request itself goes out on IO.
        job = scope.launch {
            val outcome = try {
                withContext(Dispatchers.IO) {
                    // The tool callback runs on the IO thread; confirm, did and show each move
                    // their own work to the main thread.
                    api.ask(key, app.assistant.model, messages, content, { name, arguments ->
                        tools.call(name, arguments)
                    })
                }
            } catch (_: CancellationException) {
                // A cancelled turn yields null and is reported the same way as a stopped one.
                null
            }
            busy = false
            // Anything left open is refused rather than left to hang over the next question.
            refusePending()
            // An empty kind is a normal answer; if its text is empty, a dash is shown instead.
            when (outcome?.kind) {
                "" -> lines.add(Line.Answer(outcome.text.ifEmpty { "—" }))
                null, "stopped" -> {
                    // Any partial text that came back is kept ahead of the stopped notice.
                    outcome?.text?.let { if (it.isNotEmpty()) lines.add(Line.Answer(it)) }
                    lines.add(Line.Problem(app.getString(R.string.assistant_stopped)))
                }
                "no-key" -> lines.add(Line.Problem(app.getString(R.string.assistant_no_key)))
                "login" -> lines.add(Line.Problem(app.getString(R.string.assistant_login)))
                "refusal" -> lines.add(Line.Problem(app.getString(R.string.assistant_refusal)))
                "network" -> lines.add(Line.Problem(
                    app.getString(R.string.assistant_network, outcome.detail)
                ))
                else -> lines.add(Line.Problem(
                    app.getString(R.string.assistant_unavailable, outcome.detail)
                ))
            }
        }
    }

    /** Stops the turn and withdraws anything asked and not yet answered for. */
    fun stop() {
        // Cancelling first, then refusing, means a confirm waiting on its deferred ends with no
        // rather than staying open.
        job?.cancel()
        refusePending()
    }

    /** Begins again: clears the lines and the conversation, and starts with fresh tools. */
    fun newConversation() {
        stop()
        // Cleared here rather than left to the cancelled turn, so a new send is accepted at once.
        busy = false
        lines.clear()
        messages.clear()
        tools = AssistantTools(StoreBook(app.calendars), this)
    }

    /** Answers the open change; with [rest], every following change is accepted without asking. */
    fun answer(yes: Boolean, rest: Boolean = false) {
        // This only ever turns the flag on; send turns it off again.
        if (rest) yesToTheRest = true
        pending?.yes = yes
        pending = null
        // Wakes the suspended confirm with the answer; clearing it makes a repeated answer do
        // nothing.
        answer?.complete(yes)
        answer = null
    }

    private fun refusePending() {
        if (pending != null) answer(false)
    }

    private fun post(headers: Map<String, String>, body: String): HttpReply {
        // The system property readerscalendar.assistant.url points the requests elsewhere, e.g. at
        // a stand-in on this machine; without it they go to the real API.
        val url = System.getProperty("readerscalendar.assistant.url") ?: AssistantSpec.API_URL
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.connectTimeout = 15_000
            // Connect times out after 15 seconds; reads may wait up to 10 minutes for a long
            // reply.
            connection.readTimeout = 600_000
            headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val status = connection.responseCode
            // Statuses of 400 and above are read from the error stream; a missing stream gives an
            // empty body.
            val stream = if (status >= 400) connection.errorStream else connection.inputStream
            val reply = stream?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
            return HttpReply(status, reply)
        } finally {
            // The connection is disconnected even when writing or reading throws, and the
            // exception still reaches the caller.
            connection.disconnect()
        }
    }

    // ---- the host: the app, as far as the tools and the waiting care

    override val hiddenCalendars: Set<Long> get() = app.prefs.settings.value.hiddenCalendars
    /**
     * Read fresh from settings on every access, so a change in settings applies to the next tool
     * call.
     */
    override val defaultCalendar: Long get() = app.prefs.settings.value.defaultCalendar
    override val defaultReminder: Int get() = app.prefs.settings.value.defaultReminderMinutes

    override fun whenText(start: LocalDateTime, end: LocalDateTime, allDay: Boolean): String  {
        // Day names follow the default locale and are lowercased with the root locale; time uses
        // 24-hour or 12-hour form as the device is set.
        val day = DateTimeFormatter.ofPattern("EEE d MMM yyyy")
        val timeOfDay = DateTimeFormatter.ofPattern(
            if (DateFormat.is24HourFormat(app)) "HH:mm" else "h:mm a"
        )
        return when {
            // A same-day all-day event shows one day and the all-day label, a longer one shows the
            // first and last days, and timed events show times, with the day repeated only when
            // the event ends on another day.
            allDay && end.toLocalDate() == start.toLocalDate() ->
                "${start.format(day).lowercase(Locale.ROOT)} · ${app.getString(R.string.all_day)}"

            allDay ->
                "${start.format(day).lowercase(Locale.ROOT)} – ${end.format(day).lowercase(Locale.ROOT)}"

            end.toLocalDate() == start.toLocalDate() ->
                "${start.format(day).lowercase(Locale.ROOT)} · " +
                    "${start.format(timeOfDay)} – ${end.format(timeOfDay)}"

            else ->
                "${start.format(day).lowercase(Locale.ROOT)} ${start.format(timeOfDay)}" +
                    " – ${end.format(day).lowercase(Locale.ROOT)} ${end.format(timeOfDay)}"
        }
    }

    /**
     * Hours and days are whole numbers by integer division, so 90 minutes reads as 1 hour and 1500
     * minutes as 1 day.
     */
    override fun reminderText(minutes: Int?): String = when {
        minutes == null -> app.getString(R.string.reminder_none)
        minutes == 0 -> app.getString(R.string.reminder_at_time)
        minutes in 1..59 ->
            app.resources.getQuantityString(R.plurals.reminder_minutes, minutes, minutes)
        minutes in 60..1439 ->
            app.resources.getQuantityString(R.plurals.reminder_hours, minutes / 60, minutes / 60)
        else ->
            app.resources.getQuantityString(R.plurals.reminder_days, minutes / 1440, minutes / 1440)
    }

    /**
     * Only the bare frequency rules are translated; a rule with more parts, such as a weekly rule
     * with days, is returned as it stands.
     */
    override fun repeatText(rule: String): String = when (rule) {
        "" -> app.getString(R.string.repeat_none)
        "FREQ=DAILY" -> app.getString(R.string.repeat_daily)
        "FREQ=WEEKLY" -> app.getString(R.string.repeat_weekly)
        "FREQ=MONTHLY" -> app.getString(R.string.repeat_monthly)
        "FREQ=YEARLY" -> app.getString(R.string.repeat_yearly)
        else -> rule
    }

    /**
     * Runs on the main thread so that lines and pending are only changed there.
     */
    override suspend fun confirm(proposal: Proposal): Boolean = withContext(Dispatchers.Main) {
        val line = Line.Question(proposal)
        lines.add(line)
        // The question is still shown, already marked yes, and no wait takes place.
        if (yesToTheRest) {
            line.yes = true
            return@withContext true
        }
        val waiting = CompletableDeferred<Boolean>()
        answer = waiting
        pending = line
        // The deferred is completed by answer, either from the reader or from refusePending.
        try {
            waiting.await()
        } finally {
            // Only if this line is still pending, as when the wait is cancelled, is it cleared and
            // marked no; a line that answer already handled keeps its answer.
            if (pending === line) {
                pending = null
                if (line.yes == null) line.yes = false
            }
        }
    }

    override fun did(done: Done) {
        // Launched on the main scope because tools call this from the IO thread; written goes up
        // by one for each change.
        scope.launch {
            lines.add(Line.Written(done))
            written += 1
        }
    }

    override fun show(date: LocalDate, view: String) {
        // The write lands on the main thread, whatever thread this is called from.
        scope.launch { toShow = date to view }
    }
}
