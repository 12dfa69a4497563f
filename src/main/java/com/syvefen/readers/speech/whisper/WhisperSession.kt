/*
 * Owns one native Whisper context from construction until close(). run() transcribes on the
 * calling thread while a daemon thread reports progress. It then reads the segments back from the
 * same context and, if Voices is set, passes them to its mark. language() reads what the last run
 * left behind. No method should be called after close().
 */
package com.syvefen.readers.speech.whisper

import java.util.concurrent.atomic.AtomicBoolean

/**
 * A loaded Whisper model context. Callers must close() when done to free the native context.
 */
class WhisperSession(
    modelPath: String,
    private val vadModelPath: String? = null,
    private val voices: Voices? = null
) : AutoCloseable {

    /**
     * A zero handle makes require throw IllegalArgumentException, so no session exists without a
     * loaded model.
     */
    private val ptr: Long = WhisperLib.initContext(modelPath)
        .also { require(it != 0L) { "cannot load $modelPath" } }

    /**
     * Transcribe [pcm16k] (mono float32 at 16 kHz). [onProgress] receives the native
     * progress every 500 ms while running. Returns null if the run was cancelled.
     */
    fun run(
        pcm16k: FloatArray,
        language: String?,
        prompt: String?,
        onProgress: (Int) -> Unit
    ): List<Segment>? {
        val stop = AtomicBoolean(false)
        // Polls every 500 ms until stop is set, and exits at once when interrupted during sleep.
        val ticker = Thread {
            while (!stop.get()) {
                onProgress(WhisperLib.progress())
                try { Thread.sleep(500) } catch (_: InterruptedException) { return@Thread }
            }
        }
        // As a daemon, a leftover ticker cannot keep the JVM alive.
        ticker.isDaemon = true
        ticker.start()
        try {
            // 250 is the VAD padding in milliseconds passed to the native call.
            return when (WhisperLib.fullTranscribe(ptr, preferredThreads(),
                language, prompt, vadModelPath, 250, pcm16k)) {
                1 -> null
                // For example, a raw start of 150 becomes 1500 ms. If mark throws or returns null,
                // the unmarked segments are returned.
                0 -> (0 until WhisperLib.segmentCount(ptr)).map {
                    // whisper.cpp timestamps are in 10ms units.
                    Segment(WhisperLib.segmentT0(ptr, it) * 10, WhisperLib.segmentT1(ptr, it) * 10,
                        WhisperLib.segmentText(ptr, it).trim())
                }.let { segs -> voices?.let { runCatching { it.mark(pcm16k, segs) }.getOrNull() } ?: segs }
                else -> throw IllegalArgumentException("whisper failed")
            }
        } finally {
            // Runs on every outcome, including the failure throw, and the interrupt cuts the
            // current sleep short.
            stop.set(true)
            ticker.interrupt()
        }
    }

    /** Per-language probabilities; empty if the native call returns none. */
    fun languageProbs(pcm16k: FloatArray): Map<String, Float> {
        val probs = WhisperLib.languageProbs(ptr, preferredThreads(), pcm16k) ?: return emptyMap()
        // Empty codes are dropped. If two indices share a code, associate keeps the later one.
        return probs.indices.associate { WhisperLib.languageCode(it) to probs[it] }
            .filterKeys { it.isNotEmpty() }
    }

    /** Native VAD speech share, or null when no VAD model is configured or the share is unknown. */
    fun speechShare(pcm16k: FloatArray): Float? = vadModelPath?.let {
        // A negative native value, meaning unknown, becomes null.
        WhisperLib.speechShare(it, preferredThreads(), pcm16k).takeIf { share -> share >= 0f }
    }

    /** Detected language code after a run, or null. */
    fun language(): String? = WhisperLib.detectedLanguage(ptr)

    /**
     * Frees the native context; the handle is stale afterwards.
     */
    override fun close() = WhisperLib.freeContext(ptr)
}
