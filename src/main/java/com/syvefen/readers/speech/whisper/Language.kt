/*
 * Detects the spoken language of a recording by sampling a few 30-second windows instead of
 * passing the whole file to the model. Data flows from candidates to a per-window speech share
 * measured by the session, then through choose, then languageProbs on the kept windows only, and
 * finally combine. suggest is separate and compares that verdict against a language the caller
 * already picked. The object keeps no state; only detect touches the session and the read
 * callback.
 */
package com.syvefen.readers.speech.whisper

/**
 * Multi-sample language detection.
 *
 * Instead of asking the model once, it is asked about several windows spread
 * across the recording.  The steps are kept apart so each can be tested
 * without the model:
 *
 *  • pick windows spread across the recording ([candidates]),
 *  • keep the ones with enough speech ([choose] works from the measured
 *    speech share),
 *  • average the answers into one verdict ([combine]).
 *
 * Reading the audio stays with the caller; this only uses an already open
 * [WhisperSession].
 */
object Language {

    /** One window: 480 000 samples, 30 seconds at 16 kHz. */
    const val WINDOW = 480_000

    /** How sure a detection must be before another language is suggested. */
    const val SURE = 0.70f

    /**
     * The chosen language must be rated below this before another language
     * is suggested instead.
     */
    const val UNLIKELY = 0.10f

    /** Default number of candidate windows. */
    const val CANDIDATES = 9

    /**
     * The speech share a window needs to be asked about.  Far below [SURE] on
     * purpose: this is "worth asking", not "confident".
     */
    const val SPEECH = 0.40f

    /** How many windows are asked at most; their answers are averaged. */
    const val PASSAGES = 3

    /**
     * Up to [count] window starts spread evenly across the whole recording.
     * A recording no longer than one window is a single candidate at offset 0.
     */
    fun candidates(total: Long, count: Int = CANDIDATES): List<Long> {
        // A recording of at most one window has no room to spread starts, so offset 0 covers it.
        if (total <= WINDOW) return listOf(0L)
        // span is the last start at which a full window still fits.
        val span = total - WINDOW
        // never more starts than non-overlapping windows fit
        val windows = (total / WINDOW).toInt().coerceAtLeast(1)
        val n = count.coerceAtMost(windows).coerceAtLeast(1)
        // Each start is the midpoint of one of n equal slices of span, so windows avoid the very
        // ends. For example, total 1,440,000 gives windows 3, n 3 and span 960,000, which yields
        // starts 160,000, 480,000 and 800,000; distinct drops any repeated start.
        return List(n) { i -> span * (2 * i + 1) / (2 * n) }.distinct()
    }

    /**
     * Which candidates are worth asking the model about.  An unknown share
     * (null) falls back to an even spread over the candidates; otherwise the
     * [PASSAGES] windows with the most speech of at least [SPEECH] are kept,
     * in time order.  Failing that, the window with the most speech is kept
     * if its share is above 0.05.
     */
    fun choose(shares: List<Pair<Long, Float?>>): List<Long> {
        if (shares.isEmpty()) return emptyList()
        // no measurement: pick evenly spaced candidates
        if (shares.any { it.second == null }) {
            // With 9 shares, step is 3.0 and indices 1, 4 and 7 are picked. With 2 shares, step is
            // raised to 1.0 and indices 0 and 1 are picked.
            val step = (shares.size.toDouble() / PASSAGES).coerceAtLeast(1.0)
            return List(minOf(PASSAGES, shares.size)) { i ->
                shares[(i * step + step / 2).toInt().coerceAtMost(shares.size - 1)].first
            }.distinct()
        }
        // The !! cannot throw here, because any null share already returned above.
        val ranked = shares.sortedByDescending { it.second!! }
        val speech = ranked.filter { it.second!! >= SPEECH }
        // The windows with the most speech are picked first, then sorted back into time order by
        // offset.
        if (speech.isNotEmpty()) return speech.take(PASSAGES).map { it.first }.sorted()
        // no clear speech anywhere: fall back to the window with the most
        // speech so a caller that asked still gets an answer
        return ranked.first().takeIf { it.second!! > 0.05f }?.let { listOf(it.first) } ?: emptyList()
    }

    /** The aggregated verdict. */
    data class Heard(
        /** best language code — the highest averaged probability */
        val language: String,
        /** how sure the pick is, 0..1 — its averaged probability */
        val confidence: Float,
        /** averaged probability for every language seen */
        val probs: Map<String, Float>,
        /** passages that contributed */
        val passages: Int,
    ) {
        /**
         * A code missing from the averages counts as 0, which suggest treats as below UNLIKELY.
         */
        fun prob(code: String) = probs[code] ?: 0f
    }

    /**
     * Average the per-passage distributions into one verdict, or null when
     * there is nothing to average.  The pick is the language with the highest
     * average, so sure passages weigh more than uncertain ones.
     */
    fun combine(guesses: List<Map<String, Float>>): Heard? {
        // Empty maps are dropped so they do not lower the average. A language absent from one
        // passage counts as zero there: {en 0.9} and {en 0.5, de 0.4} average to en 0.7 and de
        // 0.2.
        val usable = guesses.filter { it.isNotEmpty() }
        if (usable.isEmpty()) return null
        val sum = HashMap<String, Float>()
        for (g in usable) for ((code, p) in g) sum[code] = (sum[code] ?: 0f) + p
        val avg = sum.mapValues { (_, s) -> s / usable.size }
        // The !! cannot throw, because usable holds at least one non-empty map.
        val (best, confidence) = avg.maxByOrNull { it.value }!!
        return Heard(best, confidence, avg, usable.size)
    }

    /**
     * Another language worth suggesting instead of [chosen], or null.  Only
     * when the detection heard a different language, was at least [SURE] of
     * it, and rated [chosen] below [UNLIKELY].
     */
    fun suggest(chosen: String, heard: Heard?): String? {
        // There is nothing to suggest without a verdict, without a chosen language, or when both
        // already agree.
        if (heard == null || chosen.isBlank() || heard.language == chosen) return null
        // Heard de at 0.8 with en at 0.05 suggests de for chosen en. If en were rated 0.12, the
        // result would be null.
        return if (heard.confidence >= SURE && heard.prob(chosen) < UNLIKELY) heard.language else null
    }

    /**
     * The whole loop: windows → speech measurement → language passes →
     * verdict.  It uses the given [session]; it does not load a model.
     *
     * [total] and [read] let callers read one window at a time instead of
     * handing over the whole recording as one array.  [onStep] gets the
     * progress in percent.
     */
    fun detect(
        session: WhisperSession,
        total: Long,
        read: (at: Long, length: Int) -> FloatArray,
        onStep: (percent: Int) -> Unit = {},
    ): Heard? {
        // 0–30 %: measure the speech share of every candidate
        val shares = candidates(total).mapIndexed { i, at ->
            onStep(30 * i / candidates(total).size)
            // The length is clipped to total - at so the last window never reads past the end.
            // With 9 candidates, progress runs 0, 3, 6 and so on up to 26.
            at to session.speechShare(read(at, minOf(WINDOW.toLong(), total - at).toInt()))
        }
        // 30–100 %: ask the model about the chosen windows only
        val votes = choose(shares).mapIndexed { i, at ->
            onStep(30 + 70 * i / choose(shares).size.coerceAtLeast(1))
            // Samples are read again here, since the speech pass does not keep them. Progress
            // advances as 30 + 70·i/n.
            session.languageProbs(read(at, minOf(WINDOW.toLong(), total - at).toInt()))
        }
        // 100 is reported even when no window was chosen.
        onStep(100)
        // With no votes, combine returns null, so callers get null rather than a guess.
        return combine(votes)
    }

    /** In-memory convenience for callers that already hold the audio. */
    fun detect(
        session: WhisperSession,
        pcm16k: FloatArray,
        onStep: (percent: Int) -> Unit = {},
    ): Heard? = detect(
        session, pcm16k.size.toLong(),
        read = { at, len -> pcm16k.copyOfRange(at.toInt(), (at + len).toInt()) },
        onStep = onStep,
    )
}
