/*
 * The voice activity detector whisper.cpp uses to find speech: a small Silero model that
 * Models.download fetches beside the first whisper model.
 */
package com.syvefen.readers.speech.whisper

import android.content.Context
import java.io.File

/**
 * The VAD model.
 */
object Vad {
    internal val MODEL = Model("ggml-org/whisper-vad/resolve/main/ggml-silero-v5.1.2.bin", 1)

    /** Its file, or null while it is not on the phone: whisper then hears without VAD. */
    fun modelPath(context: Context): String? =
        File(Models.dir(context), MODEL.file).takeIf { it.isFile }?.path
}
