/*
 * Records mono 16-bit microphone audio on a background thread into in-memory chunks, then on stop
 * joins them into floats, brings them to 16 kHz and transcribes them with a whisper model in a
 * coroutine. The Compose state fields let a UI follow progress: recording and elapsedMs during
 * capture, phase and percent during download or transcription, then message, language or
 * needsModel for the outcome. When no model is on disk, the audio waits in memory until fetchModel
 * downloads the normal model or forget drops it. Calls run start, then stop; start refuses while a
 * capture or a phase is under way.
 */
package com.syvefen.readerscalendar

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.syvefen.readers.speech.audio.Pcm
import com.syvefen.readers.speech.audio.Resample
import com.syvefen.readers.speech.whisper.Language
import com.syvefen.readers.speech.whisper.Model
import com.syvefen.readers.speech.whisper.Models
import com.syvefen.readers.speech.whisper.Prompts
import com.syvefen.readers.speech.whisper.Vad
import com.syvefen.readers.speech.whisper.WhisperSession
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext

/**
 * Microphone dictation for the assistant, transcribed with a whisper model.
 * The captured audio is held only in memory while a capture runs.
 */
class Dictation(private val app: App) {

    var recording by mutableStateOf(false)
        private set

    /** Milliseconds since the current recording began. */
    var elapsedMs by mutableLongStateOf(0L)
        private set

    /** "model" while it comes down, "write" while it hears; "" when idle. */
    var phase by mutableStateOf("")
        private set
    /**
     * Progress of the current phase: 0 to 100 while downloading, 0 to 99 while transcribing.
     */
    var percent by mutableIntStateOf(0)
        private set

    /** A line to show the user: an error, or a note that no speech was heard. */
    var message by mutableStateOf("")

    /** Language heard in the last dictation. */
    var language by mutableStateOf("")
        private set

    /** True while recorded audio waits on a model download. */
    var needsModel by mutableStateOf(false)
        private set

    /** The model dictation will use: normal when present, else high. */
    val model: Model
        get() = when {
            // With neither model present this falls through to NORMAL, the same model fetchModel
            // downloads.
            Models.isDownloaded(app, Models.NORMAL) -> Models.NORMAL
            Models.isDownloaded(app, Models.HIGH) -> Models.HIGH
            else -> Models.NORMAL
        }

    /**
     * Main dispatcher, so the state writes inside launched coroutines happen on the main thread;
     * SupervisorJob keeps one failed coroutine from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Read by the reader thread and the timer loop; clearing it in stop ends both.
     */
    private val on = AtomicBoolean(false)
    private var recorder: AudioRecord? = null
    private var reader: Thread? = null
    private var rate = 16000
    /**
     * Filled by the reader thread and drained by stop, so every access holds its lock.
     */
    private val chunks = ArrayList<ShortArray>()
    /**
     * The timer's automatic stop reuses whatever callback the last stop call left here.
     */
    private var deliver: (String) -> Unit = {}
    /**
     * Already at 16 kHz; kept only while needsModel is true.
     */
    private var waiting: FloatArray? = null

    @SuppressLint("MissingPermission")
    fun start() {
        // A second start during capture, download or transcription is ignored.
        if (recording || phase.isNotEmpty()) return
        message = ""
        needsModel = false
        waiting = null

        // Find a rate the microphone will actually do. 16k is what the model
        // wants, but hardware does not always go that low.
        var pick: AudioRecord? = null
        for (candidate in listOf(16000, 48000)) {
            val need = AudioRecord.getMinBufferSize(
                candidate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            if (need <= 0) continue
            // The buffer size in bytes is at least the rate, which is half a second of 16-bit mono
            // audio.
            val mic = runCatching {
                AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, candidate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    maxOf(need, candidate))
            }.getOrNull()
            // A mic that failed to initialise is released at once, so it does not keep hold of the
            // hardware.
            if (mic != null && mic.state == AudioRecord.STATE_INITIALIZED) {
                pick = mic; rate = candidate; break
            } else mic?.release()
        }
        val mic = pick ?: run {
            message = app.getString(R.string.assistant_no_mic); return
        }

        synchronized(chunks) { chunks.clear() }
        recorder = mic
        on.set(true)
        recording = true
        elapsedMs = 0
        val begun = SystemClock.elapsedRealtime()

        mic.startRecording()
        reader = Thread {
            // Reads 100 ms at a time: 1600 samples at 16 kHz, 4800 at 48 kHz. The frame is reused,
            // so each read is copied before it is stored.
            val frame = ShortArray(rate / 10)
            while (on.get()) {
                val n = mic.read(frame, 0, frame.size)
                // A negative count is an error code from AudioRecord and ends capture.
                if (n < 0) break
                if (n > 0) synchronized(chunks) { chunks.add(frame.copyOf(n)) }
            }
        }.also { it.start() }

        // The recording stops by itself after MAX_MS.
        scope.launch {
            while (isActive && on.get()) {
                elapsedMs = SystemClock.elapsedRealtime() - begun
                // Stops when elapsedMs passes the limit, which is checked every 250 ms, so the
                // stop can land up to a quarter second late.
                if (elapsedMs > MAX_MS) { stop(deliver); break }
                delay(250)
            }
        }
    }

    /**
     * Stop and write down what was said. [heard] gets the transcript; silence
     * or a mumble arrives as nothing rather than as a guess.
     */
    fun stop(heard: (String) -> Unit) {
        val mic = recorder ?: return
        deliver = heard
        on.set(false)
        // Waits up to two seconds for the reader to finish its last read before the mic is stopped
        // and the chunks are drained.
        runCatching { reader?.join(2000) }
        runCatching { mic.stop() }
        runCatching { mic.release() }
        recorder = null; reader = null
        recording = false

        val pcm = synchronized(chunks) {
            val total = chunks.sumOf { it.size }
            FloatArray(total).also { out ->
                var at = 0
                // Scales shorts into -1 to just under 1: for example, -32768 becomes -1.0 and
                // 16384 becomes 0.5.
                for (c in chunks) for (s in c.indices) { out[at++] = c[s] / 32768f }
            }.also { chunks.clear() }
        }
        // Under half a second is a slip of the finger, not speech.
        if (pcm.size < rate / 2) return

        // A 48 kHz capture is resampled to the 16 kHz the model takes. Audio under half a second
        // has already returned above without setting needsModel.
        val audio = if (rate == 16000) pcm else Resample.to(Pcm(pcm, rate), 16000).samples
        // Without a model the audio is parked and the UI is asked to offer a download.
        if (!Models.isDownloaded(app, model)) {
            waiting = audio; needsModel = true; return
        }
        write(audio)
    }

    /** Downloads the normal model, then writes down the waiting audio. */
    fun fetchModel() {
        // Does nothing unless stop has parked audio.
        val audio = waiting ?: return
        needsModel = false
        phase = "model"; percent = 0
        scope.launch {
            val err = withContext(Dispatchers.IO) {
                runCatching {
                    Models.download(app, Models.NORMAL, { p ->
                        percent = p.coerceIn(0, 100)
                    })
                }.exceptionOrNull()
            }
            phase = ""
            // Checks for both a thrown error and a model that is still missing after the download
            // returns.
            if (err != null || !Models.isDownloaded(app, Models.NORMAL)) {
                message = app.getString(R.string.assistant_dictation_failed, err?.message ?: "?")
                needsModel = true          // give them the button again
                return@launch
            }
            waiting = null
            write(audio)
        }
    }

    /** Drops the audio waiting on a model download. */
    fun forget() { waiting = null; needsModel = false }

    private fun write(pcm: FloatArray) {
        phase = "write"; percent = 0
        scope.launch {
            val result = withContext(Dispatchers.Default) {
                runCatching {
                    // Uses the model getter at the moment of transcription, so a model downloaded
                    // since stop is picked up.
                    val file = Models.open(app, model) ?: error("no model")
                    file.use {
                        WhisperSession(it.path, Vad.modelPath(app)).use { session ->
                            val heard = Language.detect(session, pcm)?.language
                            // Transcribes with the detected language and its style prompt.
                            // Progress is capped at 99 so 100 is never shown before a result
                            // exists.
                            val said = session.run(pcm, heard, Prompts.style(heard)) { p ->
                                percent = p.coerceIn(0, 99)
                            } ?: emptyList()
                            // Segment texts are trimmed and joined with single spaces.
                            val words = said.joinToString(" ") { it.text.trim() }.trim()
                            // If detection gave nothing, falls back to the session's own language,
                            // unless that is blank or "auto", in which case the language is empty.
                            words to (heard ?: session.language()?.takeIf {
                                it.isNotBlank() && it != "auto"
                            }.orEmpty())
                        }
                    }
                }
            }
            // Clearing the phase before handling the result lets start run again.
            phase = ""
            result.onSuccess { (words, heard) ->
                language = heard
                // Text wholly in brackets is a tag for something that was not
                // speech.
                if (words.isNotBlank() && !words.matches(Regex("""^[\[(].*[\])]$"""))) {
                    deliver(words)
                } else {
                    message = app.getString(R.string.assistant_no_speech)
                }
            }.onFailure {
                // Uses the exception's class name when it has no message.
                message = app.getString(R.string.assistant_dictation_failed,
                    it.message ?: it.javaClass.simpleName)
            }
        }
    }

    /**
     * MAX_MS caps a recording at two minutes.
     */
    companion object {
        /** Longest a single recording may run. */
        private const val MAX_MS = 120_000L
    }
}
