/*
 * Changes the sample rate of mono audio with a windowed-sinc filter. Going down, the filter's
 * cutoff drops to the new Nyquist frequency, so what the lower rate cannot hold is filtered out
 * instead of folding back as noise. The rates' ratio is reduced by their gcd, so each of its phases
 * gets one precomputed kernel: 48 kHz to 16 kHz needs a single kernel.
 */
package com.syvefen.readers.speech.audio

import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.sin

/**
 * Sample-rate conversion.
 */
object Resample {

    /** Zero crossings of the sinc on each side of a sample, at the input's own rate. */
    private const val ZEROS = 16

    /**
     * [pcm] at [rate]. The output holds samples × rate / pcm.rate samples; samples before the
     * start and past the end count as silence.
     */
    fun to(pcm: Pcm, rate: Int): Pcm {
        require(rate > 0 && pcm.rate > 0) { "rate ${pcm.rate} to $rate" }
        if (pcm.rate == rate) return pcm
        val src = pcm.samples
        val g = gcd(pcm.rate, rate)
        val up = rate / g
        val down = pcm.rate / g
        // Relative to the input's Nyquist frequency: 1/3 going from 48 kHz to 16 kHz, 1 going up.
        val cut = minOf(1.0, rate.toDouble() / pcm.rate)
        val half = ceil(ZEROS / cut).toInt()
        // Output j sits at input position j·down/up; kernel p serves the positions whose fraction
        // is p/up, and its tap k weighs input sample floor + k - half + 1.
        val kernels = Array(up) { p ->
            val frac = p.toDouble() / up
            val w = DoubleArray(2 * half) { k ->
                val t = k - half + 1 - frac
                cut * sinc(cut * t) * hann(t / half)
            }
            // Each kernel sums to 1, so a steady level stays the same level.
            val sum = w.sum()
            FloatArray(w.size) { (w[it] / sum).toFloat() }
        }
        val n = (src.size.toLong() * up / down).toInt()
        val out = FloatArray(n)
        for (j in 0 until n) {
            val pos = j.toLong() * down
            val base = (pos / up).toInt()
            val w = kernels[(pos % up).toInt()]
            val first = base - half + 1
            var acc = 0f
            for (k in maxOf(0, -first) until minOf(w.size, src.size - first)) acc += w[k] * src[first + k]
            out[j] = acc
        }
        return Pcm(out, rate)
    }

    private fun sinc(x: Double) = if (x == 0.0) 1.0 else sin(PI * x) / (PI * x)

    /** The Hann window over -1..1, zero outside. */
    private fun hann(u: Double) = if (u <= -1.0 || u >= 1.0) 0.0 else 0.5 + 0.5 * cos(PI * u)

    private tailrec fun gcd(a: Int, b: Int): Int = if (b == 0) a else gcd(b, a % b)
}
