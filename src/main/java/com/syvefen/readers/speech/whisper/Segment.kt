/*
 * One stretch of a transcript with its times.
 */
package com.syvefen.readers.speech.whisper

/**
 * [text] heard from [t0] to [t1], both in milliseconds from the start of the audio.
 */
data class Segment(val t0: Long, val t1: Long, val text: String)
