/*
 * Declares the JNI entry points of the native Whisper library, which loads once when the object is
 * first used. initContext returns a context handle that the transcription, segment and
 * detected-language calls take, and freeContext releases it. The segment accessors read what the
 * last fullTranscribe left in that context. cancel and progress take no handle.
 */
package com.syvefen.readers.speech.whisper

import com.syvefen.readers.speech.share.Cpu

import kotlin.jvm.JvmStatic

/**
 * JNI bindings to the native whisper library.
 */
object WhisperLib {
    init {
        // Loading in the initializer means the library is loaded before any external function
        // below is called.
        Cpu.load("whisper")
    }

    @JvmStatic external fun cancel()
    /**
     * WhisperSession treats a returned 0 as a failed load.
     */
    @JvmStatic external fun initContext(modelPath: String): Long
    @JvmStatic external fun freeContext(ptr: Long)

    /** Audio is float PCM mono 16 kHz. Returns 0 ok / 1 cancelled / anything else failed. */
    @JvmStatic
    external fun fullTranscribe(
        ptr: Long, threads: Int, language: String?, prompt: String?,
        vadModel: String?, vadPadMs: Int, audio: FloatArray
    ): Int

    /**
     * Valid segment indices for the accessors below run from 0 until this count.
     */
    @JvmStatic external fun segmentCount(ptr: Long): Int
    @JvmStatic external fun segmentText(ptr: Long, i: Int): String
    /**
     * Both times are in 10 ms units, so WhisperSession multiplies them by 10 to get milliseconds.
     */
    @JvmStatic external fun segmentT0(ptr: Long, i: Int): Long
    @JvmStatic external fun segmentT1(ptr: Long, i: Int): Long
    /**
     * Index i of the returned array belongs to languageCode(i).
     */
    @JvmStatic external fun languageProbs(ptr: Long, threads: Int, audio: FloatArray): FloatArray?
    @JvmStatic external fun languageCode(id: Int): String
    @JvmStatic external fun languageCount(): Int
    /** Detected language code after fullTranscribe, or null if none. */
    @JvmStatic external fun detectedLanguage(ptr: Long): String?
    @JvmStatic external fun systemInfo(): String
    /** Progress of the current fullTranscribe call. */
    @JvmStatic external fun progress(): Int
    /** Speech share measured with the VAD model; negative when unknown. */
    @JvmStatic external fun speechShare(vadModel: String, threads: Int, audio: FloatArray): Float
}
