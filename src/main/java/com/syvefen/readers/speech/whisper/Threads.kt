/*
 * How many threads the native whisper calls are given.
 */
package com.syvefen.readers.speech.whisper

/**
 * The processor's cores, at most four: past four whisper gains little and a phone's small cores
 * only slow the big ones down.
 */
fun preferredThreads(): Int = Runtime.getRuntime().availableProcessors().coerceIn(1, 4)
