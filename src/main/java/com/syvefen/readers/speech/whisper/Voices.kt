/*
 * Tells speakers apart by the pitch of their voices. Each segment's pitch is the median of the
 * pitches found by autocorrelation in its voiced 40 ms frames; a segment whose pitch lies within
 * the tolerance of a voice already heard belongs to that voice, otherwise it starts a new one. When
 * more than one voice was heard, each segment's text starts with its voice's number.
 */
package com.syvefen.readers.speech.whisper

import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Marks who speaks in each segment; [apart] is the pitch ratio beyond which two voices differ.
 */
class Voices(private val apart: Float = 1.25f) {

    fun mark(pcm16k: FloatArray, segments: List<Segment>): List<Segment> {
        // The typical pitch of each voice, in the order they were first heard.
        val voices = ArrayList<Float>()
        val who = segments.map { s ->
            val f = pitch(pcm16k, (s.t0 * 16).toInt(), (s.t1 * 16).toInt()) ?: return@map -1
            val near = voices.indexOfFirst { max(it, f) / min(it, f) < apart }
            if (near >= 0) near else { voices.add(f); voices.lastIndex }
        }
        if (voices.size < 2) return segments
        return segments.mapIndexed { i, s -> if (who[i] < 0) s else s.copy(text = "${who[i] + 1}: ${s.text}") }
    }

    /** Median pitch in Hz of the voiced frames in [from, to), or null when none is voiced. */
    private fun pitch(pcm: FloatArray, from: Int, to: Int): Float? {
        val end = min(to, pcm.size)
        val found = ArrayList<Float>()
        var at = max(0, from)
        while (at + FRAME <= end) {
            var energy = 0.0
            for (i in at until at + FRAME) energy += pcm[i] * pcm[i]
            if (sqrt(energy / FRAME) >= QUIET) {
                // The lag of the strongest normalised autocorrelation between 400 and 50 Hz.
                var best = 0.0
                var lag = 0
                for (l in RATE / 400..RATE / 50) {
                    var c = 0.0
                    for (i in at until at + FRAME - l) c += pcm[i] * pcm[i + l]
                    if (c / energy > best) { best = c / energy; lag = l }
                }
                if (best >= 0.5) found.add(RATE.toFloat() / lag)
            }
            at += FRAME
        }
        return found.sorted().getOrNull(found.size / 2)
    }

    private companion object {
        const val RATE = 16000
        /** 40 ms at 16 kHz. */
        const val FRAME = 640
        /** Frames quieter than this (RMS, -40 dBFS) are taken as silence. */
        const val QUIET = 0.01
    }
}
