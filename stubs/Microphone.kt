/*
 * Stands in for the phone's microphone, which Robolectric's AudioRecord does not have (its own
 * source hears endless zeros as fast as they are read). Through ShadowAudioRecord's source
 * provider, the next AudioRecord opened after play hears the given WAV file, converted to the
 * recorder's rate, as fast as it is read; after it, and in every later recording until play is
 * called again, it hears silence that comes in real time, as a quiet room would.
 */
package stubs

import android.media.AudioRecord
import org.robolectric.shadows.ShadowAudioRecord
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.WeakHashMap

object Microphone {
    /** The samples the next recording hears, with their rate. */
    private var queued: Pair<ShortArray, Int>? = null
    private val sources = WeakHashMap<AudioRecord, ShadowAudioRecord.AudioRecordSource>()

    /**
     * From now on the microphone works; the next recording hears [wav] (16-bit PCM, mono or more
     * channels, any rate), or only silence when it is null.
     */
    @Synchronized
    fun play(wav: File?) {
        queued = wav?.let(::read)
        sources.clear()
        ShadowAudioRecord.setSourceProvider { record -> synchronized(this) { sources.getOrPut(record) { source(record.sampleRate) } } }
    }

    private fun source(rate: Int): ShadowAudioRecord.AudioRecordSource {
        val sound = queued?.let { (s, from) -> convert(s, from, rate) } ?: ShortArray(0)
        queued = null
        var at = 0
        return object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                val n = minOf(size, sound.size - at)
                if (n > 0) {
                    sound.copyInto(data, offset, at, at + n)
                    at += n
                    return n
                }
                data.fill(0, offset, offset + size)
                Thread.sleep(size * 1000L / rate)
                return size
            }
        }
    }

    /** Linear interpolation from one rate to another, as the phone's audio hardware would do. */
    private fun convert(s: ShortArray, from: Int, to: Int): ShortArray {
        if (from == to || s.isEmpty()) return s
        return ShortArray((s.size.toLong() * to / from).toInt()) { j ->
            val x = j.toDouble() * from / to
            val i = x.toInt()
            val b = s[minOf(i + 1, s.size - 1)]
            (s[i] + (b - s[i]) * (x - i)).toInt().toShort()
        }
    }

    /** The WAV's samples mixed down to mono, and its rate. */
    private fun read(wav: File): Pair<ShortArray, Int> {
        val b = ByteBuffer.wrap(wav.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        require(b.remaining() >= 12 && b.getInt(0) == 0x46464952 && b.getInt(8) == 0x45564157) { "$wav is no WAV file" }
        var at = 12
        var channels = 0
        var rate = 0
        while (at + 8 <= b.limit()) {
            val id = b.getInt(at)
            val len = b.getInt(at + 4)
            when (id) {
                0x20746d66 -> { // "fmt "
                    require(b.getShort(at + 8).toInt() == 1 && b.getShort(at + 22).toInt() == 16) { "$wav is not 16-bit PCM" }
                    channels = b.getShort(at + 10).toInt()
                    rate = b.getInt(at + 12)
                }
                0x61746164 -> { // "data"
                    require(channels > 0) { "$wav has no format before its data" }
                    val frames = minOf(len, b.limit() - at - 8) / 2 / channels
                    return ShortArray(frames) { f ->
                        var sum = 0
                        for (c in 0 until channels) sum += b.getShort(at + 8 + (f * channels + c) * 2)
                        (sum / channels).toShort()
                    } to rate
                }
            }
            at += 8 + len + (len and 1)
        }
        error("$wav has no data")
    }
}
