/*
 * Stands in for the whisper model host (huggingface.co, where Models.download fetches the whisper
 * and VAD models): a small HTTP server on this machine. For any GET of a path ending in .bin it
 * serves a model file the native engine's stand-in (stubs/native/whisper.c) accepts: the ggml
 * magic followed by zeros, sent with its Content-Length so the download can show its progress.
 * Anything else is 404. start points the app at it through the system property
 * readers.speech.models.
 */
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

object ModelHost {
    private var server: HttpServer? = null

    /** Serves model files of [size] bytes from a free port; returns the host's address. */
    fun start(size: Int = 1 shl 20): String {
        stop()
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        http.createContext("/") { ex ->
            if (ex.requestMethod != "GET" || !ex.requestURI.path.endsWith(".bin")) {
                ex.sendResponseHeaders(404, -1)
            } else {
                val model = ByteArray(size)
                "lmgg".toByteArray().copyInto(model)
                ex.sendResponseHeaders(200, model.size.toLong())
                ex.responseBody.write(model)
            }
            ex.close()
        }
        http.start()
        server = http
        return "http://${http.address.hostString}:${http.address.port}".also {
            System.setProperty("readers.speech.models", it)
        }
    }

    fun stop() {
        server?.stop(0)
        server = null
        System.clearProperty("readers.speech.models")
    }
}
