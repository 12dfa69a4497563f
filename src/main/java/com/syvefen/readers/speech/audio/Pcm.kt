/*
 * A stretch of mono audio as floats in -1..1 together with the rate it was sampled at.
 */
package com.syvefen.readers.speech.audio

/**
 * Mono float PCM: [samples] taken [rate] times a second.
 */
class Pcm(val samples: FloatArray, val rate: Int)
