/*
 * Turns composition options into media sequences. CompositionSequenceBuilder applies one shared
 * geometry and one set of effects to every clip. It narrows the clip list to the
 * startTime..endTime window using trims and probed durations, and multiplies each clip's speed by
 * the global speed. AudioPreRenderer reads a 16-bit PCM WAV and lays its trimmed segment onto a
 * silent timeline of fixed length with offset, looping, fades and volume. It writes the result as
 * a new WAV in the cache directory and wraps it as a one-item audio sequence. MediaComposition
 * returns a copy of the sequences it holds.
 */
package unnamed

import android.content.Context
import android.media.MediaExtractor
import android.media.MediaMetadataRetriever
import android.util.Log
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/** What createComposition renders; times and trims in microseconds. */
class RenderConfig(
    @JvmField val videoClips: List<*> = emptyList<Any>(), @JvmField val audioEnabled: Boolean = true,
    @JvmField val audioTracks: List<*> = emptyList<Any>(), @JvmField val rotationTurns: Int? = null,
    @JvmField val flipHorizontal: Boolean = false, @JvmField val flipVertical: Boolean = false,
    @JvmField val scaleX: Float? = null, @JvmField val scaleY: Float? = null, @JvmField val outputFormat: String? = null,
    @JvmField val outputWidth: Int? = null, @JvmField val outputHeight: Int? = null,
    @JvmField val cropLeft: Int? = null, @JvmField val cropTop: Int? = null,
    @JvmField val cropRight: Int? = null, @JvmField val cropBottom: Int? = null,
    @JvmField val layers: List<*> = emptyList<Any>(), @JvmField val backgroundColor: Int? = null,
    @JvmField val startTime: Long? = null, @JvmField val endTime: Long? = null, @JvmField val playbackSpeed: Float? = null,
)

/**
 * The builder reads a null trimEnd as the probed file duration and a null or non-positive speed as
 * 1.
 */
class VideoClip(@JvmField val path: String, @JvmField val trimStart: Long? = null, @JvmField val trimEnd: Long? = null, @JvmField val speed: Float? = null)

/** trimEnd 0 means to the end of the file; fades are lengths in microseconds. */
class AudioTrackSpec(
    @JvmField val path: String, @JvmField val loop: Boolean = false, @JvmField val volume: Float = 1f,
    @JvmField val startOffset: Long? = null, @JvmField val fadeIn: Long? = null, @JvmField val fadeOut: Long? = null,
    @JvmField val fadeCurve: String? = null, @JvmField val trimStart: Long = 0L, @JvmField val trimEnd: Long = 0L,
)

class LayerSpec(
    @JvmField val content: Any?, @JvmField val offsetX: Float, @JvmField val offsetY: Float, @JvmField val width: Int?,
    @JvmField val height: Int?, @JvmField val rotation: Float, @JvmField val opacity: Float, @JvmField val startTime: Long?,
    @JvmField val endTime: Long?, @JvmField val scale: Float, @JvmField val zIndex: Int,
)

class LayerItem(
    @JvmField val content: Any?, @JvmField val scaleX: Float?, @JvmField val scaleY: Float?, @JvmField val backgroundColor: Int?,
    @JvmField val offsetX: Float, @JvmField val offsetY: Float, @JvmField val width: Int?, @JvmField val height: Int?,
    @JvmField val rotation: Float, @JvmField val opacity: Float, @JvmField val startTime: Long?, @JvmField val endTime: Long?,
    @JvmField val scale: Float, @JvmField val zIndex: Int,
)

class CropRegion(@JvmField val left: Int?, @JvmField val top: Int?, @JvmField val right: Int?, @JvmField val bottom: Int?)

/** Geometry shared by every clip of a built sequence. */
class ClipGeometry(
    @JvmField val rotationDegrees: Float, @JvmField val flipHorizontal: Boolean, @JvmField val flipVertical: Boolean,
    @JvmField val scaleX: Float?, @JvmField val scaleY: Float?, @JvmField val outputFormat: String?,
    @JvmField val outputWidth: Int?, @JvmField val outputHeight: Int?, @JvmField val cropRegion: CropRegion?,
    @JvmField val layers: List<LayerItem>,
)

/** One media item of a sequence; speed is the clip speed times the global speed. A null geometry marks audio only. */
class CompositionItem(
    @JvmField val path: String, @JvmField val trimStart: Long?, @JvmField val trimEnd: Long?, @JvmField val speed: Float,
    @JvmField val audio: Boolean, @JvmField val videoEffects: List<*> = emptyList<Any>(),
    @JvmField val audioEffects: List<*> = emptyList<Any>(), @JvmField val geometry: ClipGeometry? = null,
)

class CompositionSequence(@JvmField val items: List<CompositionItem>, @JvmField val normalizeAudio: Boolean)

class MediaProbe(@JvmField val context: Context) {
    /** The duration in the file's metadata, 0 when it has none. */
    fun durationUs(path: String): Long = MediaMetadataRetriever().use {
        it.setDataSource(path)
        (it.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L) * 1000L
    }
}

class CompositionSequenceBuilder(context: Context, private val clips: List<*>) {
    /**
     * The probe is used only when a window is set and a clip has no trimEnd.
     */
    @JvmField val probe = MediaProbe(context)
    @JvmField val tempFiles = ArrayList<File>()
    @JvmField var videoEffects: List<*> = emptyList<Any>()
    @JvmField var audioEffects: List<*> = emptyList<Any>()
    @JvmField var rotationDegrees = 0f
    @JvmField var flipHorizontal = false
    @JvmField var flipVertical = false
    @JvmField var scaleX: Float? = null
    @JvmField var scaleY: Float? = null
    @JvmField var outputFormat: String? = null
    @JvmField var outputWidth: Int? = null
    @JvmField var outputHeight: Int? = null
    @JvmField var cropRegion: CropRegion? = null
    @JvmField var layers: List<LayerItem> = emptyList()
    @JvmField var audioEnabled = true
    @JvmField var startTime: Long? = null
    @JvmField var endTime: Long? = null
    @JvmField var speed: Float? = null
    @JvmField var normalizeAudio = false

    fun build(): CompositionSequence {
        // One ClipGeometry instance is built per call and shared by every item.
        val geometry = ClipGeometry(rotationDegrees, flipHorizontal, flipVertical, scaleX, scaleY, outputFormat,
            outputWidth, outputHeight, cropRegion, layers)
        // A null, zero or negative global speed becomes 1. For example, a global speed of 2 with a
        // clip speed of 0.5 gives 1.0, and with a null clip speed gives 2.
        val global = speed?.takeIf { it > 0f } ?: 1f
        return CompositionSequence(effectiveClips(clips).map {
            // audioEnabled becomes every item's audio flag, and the effects lists are shared, not
            // copied.
            CompositionItem(it.path, it.trimStart, it.trimEnd, global * (it.speed?.takeIf { s -> s > 0f } ?: 1f),
                audioEnabled, videoEffects, audioEffects, geometry)
        }, normalizeAudio)
    }

    /**
     * startTime..endTime are positions on the clips laid end to end at their trimmed lengths (before
     * speed); clips outside are left out and the edge clips get both trims set to the part inside.
     */
    fun effectiveClips(clips: List<*>): List<VideoClip> {
        // Each element must be a VideoClip, or the cast throws ClassCastException.
        val all = clips.map { it as VideoClip }
        // With no window the clips come back unchanged, and no file is probed.
        if (startTime == null && endTime == null) return all
        val from = startTime ?: 0L
        val to = endTime ?: Long.MAX_VALUE
        val out = ArrayList<VideoClip>()
        var at = 0L
        for (c in all) {
            val start = c.trimStart ?: 0L
            // A trimEnd before trimStart clamps the length to 0, so the clip takes up no room on
            // the timeline.
            val length = ((c.trimEnd ?: probe.durationUs(c.path)) - start).coerceAtLeast(0L)
            // In seconds for short: clip A has length 10 and clip B runs 2..8 (length 6), with a
            // window of 5..12. A (at 0) gets cutStart 5 and cutEnd 10, so A keeps 5..10. B (at 10)
            // gets cutStart 0 and cutEnd 2, so B keeps 2..4.
            val cutStart = (from - at).coerceAtLeast(0L)
            val cutEnd = (to - at).coerceAtMost(length)
            // A clip wholly before or after the window gives cutStart >= cutEnd and is skipped.
            if (cutStart < cutEnd) {
                // A clip wholly inside the window is kept as the same instance, with its null
                // trims untouched.
                out.add(if (cutStart == 0L && cutEnd == length) c else VideoClip(c.path, start + cutStart, start + cutEnd, c.speed))
            }
            // The position advances by each clip's full length, whether or not the clip was kept.
            at += length
        }
        return out
    }
}

object MediaExtractors {
    fun open(context: Context, path: String): MediaExtractor = MediaExtractor().apply { setDataSource(path) }
}

object RenderLog {
    fun debug(tag: String, message: String) { Log.d(tag, message) }
    fun error(tag: String, message: String) { Log.e(tag, message) }
}

class RenderedAudio(@JvmField val file: File, @JvmField val sequence: CompositionSequence)

/**
 * Renders a 16-bit PCM WAV track to a WAV temp file exactly totalDurationUs long: trims (trimEnd 0 = to
 * the end), startOffset as leading silence, loop to fill, fades on fadeCurve ("exponential",
 * "logarithmic", "sine", else linear) and volume. Other files give null.
 */
class AudioPreRenderer(private val context: Context, private val totalDurationUs: Long, private val path: String) {
    @JvmField var loop = false
    @JvmField var startOffset = 0L
    @JvmField var fadeIn: Long? = null
    @JvmField var fadeOut: Long? = null
    @JvmField var fadeCurve: String? = null
    @JvmField var trimStart = 0L
    @JvmField var trimEnd = 0L
    @JvmField var volume = 1f

    fun render(): RenderedAudio? {
        // Only an IOException gives null here. Other exceptions propagate.
        val bytes = try { File(path).readBytes() } catch (e: IOException) {
            RenderLog.error(TAG, "Cannot read $path: ${e.message}")
            return null
        }
        val b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        fun id(at: Int) = String(bytes, at, 4, Charsets.US_ASCII)
        var format = 0; var channels = 0; var rate = 0; var bits = 0
        var data: ShortArray? = null
        // Without the RIFF/WAVE header, pos starts at the end, so no chunk is read and the format
        // check below returns null.
        var pos = if (bytes.size >= 12 && id(0) == "RIFF" && id(8) == "WAVE") 12 else bytes.size
        while (pos + 8 <= bytes.size) {
            // Chunk sizes are little-endian 32-bit. A size of 2^31 or more reads as negative and
            // stops parsing.
            val size = b.getInt(pos + 4)
            if (size < 0) break
            val body = pos + 8
            if (id(pos) == "fmt ") {
                // The offsets inside the fmt chunk are format code at 0, channels at 2, sample
                // rate at 4 and bits per sample at 14.
                format = b.getShort(body).toInt(); channels = b.getShort(body + 2).toInt()
                rate = b.getInt(body + 4); bits = b.getShort(body + 14).toInt()
            } else if (id(pos) == "data") {
                // The size is clamped to the bytes actually present and halved into 16-bit
                // samples. The short view starts at body and keeps the little-endian order. If
                // there are several data chunks, the last one wins.
                data = ShortArray(minOf(size, bytes.size - body) / 2).also { b.position(body); b.asShortBuffer().get(it) }
            }
            // Chunks are padded to an even length, so an odd size skips one extra byte.
            pos = body + size + (size and 1)
        }
        // Format code 1 is uncompressed PCM, and only 16-bit samples are accepted.
        if (format != 1 || bits != 16 || channels < 1 || rate < 1 || data == null) {
            RenderLog.error(TAG, "Not a 16-bit PCM WAV: $path")
            return null
        }
        // Converts µs to frames and truncates, so 1.5 s at 44100 Hz gives 66150 frames.
        fun frames(us: Long) = (us * rate / 1_000_000L).toInt()
        val total = frames(totalDurationUs)
        // Samples are interleaved, so a frame holds one sample per channel.
        val srcFrames = data.size / channels
        val from = frames(trimStart).coerceAtMost(srcFrames)
        // A trimEnd of 0 or less means the end of the source. A trimEnd before trimStart gives an
        // empty segment.
        val to = if (trimEnd > 0L) frames(trimEnd).coerceIn(from, srcFrames) else srcFrames
        val seg = to - from
        val lead = frames(startOffset).coerceAtMost(total)
        // With an empty segment nothing is written and the track stays silent. With loop on, the
        // segment repeats up to total, and otherwise it plays once, cut off at total.
        val end = if (seg == 0) lead else if (loop) total else minOf(total, lead + seg)
        val fadeInFrames = frames(fadeIn ?: 0L)
        val fadeOutFrames = frames(fadeOut ?: 0L)
        val out = ShortArray(total * channels)
        // Frames before lead and from end on keep the zeros of the new array, which is silence.
        for (f in lead until end) {
            var gain = volume.toDouble()
            // The fade-in counts from lead and the fade-out counts back to end - 1, and both can
            // apply to the same frame. With 1000 fade-in frames, frame lead + 250 gets
            // curve(0.25), which is 0.25 linear or 0.0625 exponential. A fade length of 0 never
            // passes its test, so there is no division by zero.
            if (f - lead < fadeInFrames) gain *= curve((f - lead).toDouble() / fadeInFrames)
            if (end - 1 - f < fadeOutFrames) gain *= curve((end - 1 - f).toDouble() / fadeOutFrames)
            // The modulo repeats the segment when looping. seg is never 0 here, because an empty
            // segment makes end equal lead.
            val src = (from + (f - lead) % seg) * channels
            for (c in 0 until channels) {
                // Results are clamped to the 16-bit range, so a volume above 1 clips loud samples
                // instead of wrapping them.
                out[f * channels + c] = (data[src + c] * gain).roundToInt().coerceIn(-32768, 32767).toShort()
            }
        }
        // The temp file is named with an audio_track_ prefix in the cache directory, and this
        // class does not delete it.
        val file = File.createTempFile("audio_track_", ".wav", context.cacheDir)
        val w = ByteBuffer.allocate(44 + out.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        // Writes the 44-byte header. The RIFF size is 36 plus the data bytes. The byte rate is
        // rate × channels × 2 and the block align is channels × 2, so stereo at 48000 Hz gives
        // 192000 and 4.
        w.put("RIFF".toByteArray()).putInt(36 + out.size * 2).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1)
            .putShort(channels.toShort()).putInt(rate).putInt(rate * channels * 2).putShort((channels * 2).toShort())
            .putShort(16).put("data".toByteArray()).putInt(out.size * 2)
        // The short view starts at position 44, right after the header, and inherits little-endian
        // order.
        w.asShortBuffer().put(out)
        file.writeBytes(w.array())
        // The single item spans 0..totalDurationUs at speed 1 with audio on and no geometry, which
        // marks it as audio only.
        return RenderedAudio(file, CompositionSequence(listOf(CompositionItem(file.path, 0L, totalDurationUs, 1f, true)), false))
    }

    /**
     * The name is matched without regard to case, and a null or unknown name is linear. x runs
     * from 0 toward 1, and every curve maps 0 to 0.
     */
    private fun curve(x: Double) = when (fadeCurve?.lowercase()) {
        "exponential" -> x * x
        "logarithmic" -> sqrt(x)
        "sine" -> sin(x * Math.PI / 2)
        else -> x
    }

    private companion object { const val TAG = "AudioPreRenderer" }
}

/** The finished composition holds a fixed copy of the sequences: the video first, then the audio tracks. */
class MediaComposition(@JvmField val sequences: List<*>) {
    fun finish() = MediaComposition(sequences.toList())
}
