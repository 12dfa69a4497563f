/*
 * The whisper models the app can use, kept in its files under whisper/. download fetches a model
 * from the model host, together with the VAD model when that is not there yet, into a .part file
 * that is renamed only once it is complete, so a model on disk is always a whole one. The host is
 * the system property readers.speech.models when set (e.g. a stand-in on this machine), else the
 * public host.
 */
package com.syvefen.readers.speech.whisper

import android.content.Context
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Whisper models: which there are, whether they are on the phone, and fetching them.
 */
object Models {
    /** Multilingual base model, quantised: quick enough for dictation on a phone. */
    val NORMAL = Model("ggerganov/whisper.cpp/resolve/main/ggml-base-q5_1.bin", 57)
    /** Multilingual small model, quantised: slower, but hears more. */
    val HIGH = Model("ggerganov/whisper.cpp/resolve/main/ggml-small-q5_1.bin", 181)

    /** Where the models come from. */
    private val host: String
        get() = System.getProperty("readers.speech.models") ?: "https://huggingface.co"

    internal fun dir(context: Context) = File(context.filesDir, "whisper")

    fun isDownloaded(context: Context, model: Model) = File(dir(context), model.file).isFile

    /**
     * Fetches [model] and, when missing, the VAD model, blocking the calling thread.
     * [onProgress] gets the model's share downloaded, 0 to 100. Throws on any failure, leaving no
     * model behind.
     */
    fun download(context: Context, model: Model, onProgress: (Int) -> Unit) {
        val dir = dir(context).apply { mkdirs() }
        if (!File(dir, Vad.MODEL.file).isFile) fetch(Vad.MODEL, dir) {}
        fetch(model, dir, onProgress)
    }

    private fun fetch(model: Model, dir: File, onProgress: (Int) -> Unit) {
        val part = File(dir, model.file + ".part")
        val http = URL("${host.trimEnd('/')}/${model.path}").openConnection() as HttpURLConnection
        try {
            http.connectTimeout = 15_000
            http.readTimeout = 30_000
            if (http.responseCode != HttpURLConnection.HTTP_OK)
                throw IOException("HTTP ${http.responseCode} for ${model.file}")
            // -1 when the host sends no length: then only 0 and 100 are reported.
            val total = http.contentLengthLong
            var got = 0L
            var shown = -1
            onProgress(0)
            http.inputStream.use { input ->
                part.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        got += n
                        val p = if (total > 0) (got * 100 / total).toInt() else 0
                        if (p != shown) { shown = p; onProgress(p) }
                    }
                }
            }
            if (total > 0 && got != total) throw IOException("${model.file}: $got of $total bytes")
            if (!part.renameTo(File(dir, model.file))) throw IOException("cannot keep ${model.file}")
            if (shown != 100) onProgress(100)
        } finally {
            http.disconnect()
            part.delete()
        }
    }

    /**
     * The model file for a session, or null when it is not downloaded.
     */
    fun open(context: Context, model: Model): Opened? =
        File(dir(context), model.file).takeIf { it.isFile }?.let { Opened(it.path) }

    /** A model on disk at [path]; it holds nothing open, so close has nothing to release. */
    class Opened(val path: String) : Closeable {
        override fun close() {}
    }
}
