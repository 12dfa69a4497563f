package com.syvefen.readers.speech

import com.syvefen.readers.speech.audio.Pcm
import com.syvefen.readers.speech.audio.Resample
import com.syvefen.readers.speech.whisper.Language
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import kotlin.math.sqrt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The speech library's own rules: resampling and the steps of language detection. */
class SpeechTest {
    private fun tone(hz: Double, rate: Int, seconds: Double) =
        FloatArray((rate * seconds).toInt()) { (0.5 * sin(2 * PI * hz * it / rate)).toFloat() }

    /** Largest difference from [want], away from the edges. */
    private fun error(got: FloatArray, want: FloatArray) = (100 until want.size - 100).maxOf { abs(got[it] - want[it]) }

    @Test fun resampleKeepsWhatTheNewRateHoldsAndFiltersTheRest() {
        val down = Resample.to(Pcm(tone(440.0, 48000, 1.0), 48000), 16000)
        assertEquals(16000, down.rate)
        assertEquals(16000, down.samples.size)
        assertTrue(error(down.samples, tone(440.0, 16000, 1.0)) < 1e-3f)
        // 12 kHz does not fit under 16 kHz's 8 kHz Nyquist: filtered out, not folded back to 4 kHz.
        val high = Resample.to(Pcm(tone(12000.0, 48000, 1.0), 48000), 16000).samples
        assertTrue(sqrt((100 until high.size - 100).sumOf { high[it] * high[it].toDouble() } / high.size) < 1e-3)
        // Rates with no whole ratio, and going up.
        val odd = Resample.to(Pcm(tone(440.0, 44100, 1.0), 44100), 16000).samples
        assertTrue(odd.size == 16000 && error(odd, tone(440.0, 16000, 1.0)) < 1e-3f)
        val up = Resample.to(Pcm(tone(440.0, 16000, 1.0), 16000), 48000).samples
        assertTrue(up.size == 48000 && error(up, tone(440.0, 48000, 1.0)) < 1e-3f)
    }

    @Test fun languageWindowsChoiceAndVerdict() {
        val w = Language.WINDOW.toLong()
        assertEquals(listOf(0L), Language.candidates(w))
        assertEquals(listOf(160_000L, 480_000L, 800_000L), Language.candidates(3 * w))
        val many = Language.candidates(20 * w)
        assertEquals(Language.CANDIDATES, many.size)
        assertTrue(many.all { it in 0..19 * w } && many == many.sorted().distinct())

        val at = List(9) { it * 100L }
        // Unmeasured: spread evenly. Measured: the three with most speech, in time order.
        assertEquals(listOf(100L, 400L, 700L), Language.choose(at.map { it to null }))
        val shares = listOf(0.9f, 0.1f, 0.5f, 0.95f, 0.2f, 0.45f, 0.3f, 0.0f, 0.41f)
        assertEquals(listOf(0L, 200L, 300L), Language.choose(at.zip(shares)))
        // No window clearly spoken: the best one if above 0.05, else none.
        assertEquals(listOf(300L), Language.choose(at.zip(shares.map { it / 5 })))
        assertEquals(emptyList<Long>(), Language.choose(at.map { it to 0.04f }))

        assertNull(Language.combine(listOf(emptyMap())))
        val heard = Language.combine(listOf(mapOf("en" to 0.9f), mapOf("en" to 0.5f, "de" to 0.4f), emptyMap()))!!
        assertEquals("en", heard.language)
        assertEquals(0.7f, heard.confidence, 1e-6f)
        assertEquals(0.2f, heard.prob("de"), 1e-6f)
        assertEquals(2, heard.passages)
    }
}
