/*
 * Builds compositions from two shadowed clips and checks the video sequence and the pre-rendered
 * audio track. Each clip's source reports 4 s and an audio track. Tracks are generated as mono 8
 * kHz 16-bit WAV files of constant samples, so sample counts and single sample values give the
 * rendered length and the silence and fade boundaries. compose passes empty lists for the two
 * middle builder arguments and returns whatever createComposition gives.
 */
package unnamed

import android.media.MediaFormat
import android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.ShortBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class VideoCompositionComposeTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Clip a keeps source 1 s to 3 s at speed 2, so it adds 1 s of output; b has no trim and plays
     * its whole 4 s, giving the 5 s total the tests expect.
     */
    private val clips = listOf(VideoClip("/v/a.mp4", 1_000_000, 3_000_000, 2f), VideoClip("/v/b.mp4"))

    @Before
    fun media() {
        // The clips get 2 and 1 channels so their audio formats differ; the test relies on that
        // mismatch to turn normalization on.
        for ((path, channels) in listOf("/v/a.mp4" to 2, "/v/b.mp4" to 1)) {
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, channels), ByteArray(0))
            ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_DURATION, "4000")
        }
    }

    /** Mono 8 kHz WAV holding [frames] samples of 1000. */
    private fun wav(frames: Int) = File.createTempFile("src", ".wav", context.cacheDir).apply {
        // 44 header bytes plus 2 bytes per sample; the RIFF size field is the file length less 8,
        // which is 36 plus the data.
        val b = ByteBuffer.allocate(44 + frames * 2).order(ByteOrder.LITTLE_ENDIAN)
        // Byte rate 16000 is 8000 samples per second times 2 bytes for one 16-bit channel, and
        // block align is 2.
        b.put("RIFF".toByteArray()).putInt(36 + frames * 2).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(8000).putInt(16000).putShort(2).putShort(16).put("data".toByteArray()).putInt(frames * 2)
        repeat(frames) { b.putShort(1000) }
        writeBytes(b.array())
    }

    /**
     * Skips the 44-byte header and reads little-endian shorts, so remaining() is the sample count:
     * 8000 per second of audio.
     */
    private fun pcm(f: File): ShortBuffer = ByteBuffer.wrap(f.readBytes(), 44, f.length().toInt() - 44).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()

    private fun compose(config: RenderConfig, temp: ArrayList<Any?> = ArrayList()) =
        VideoCompositionBuilder(context, config, emptyList<Any>(), emptyList<Any>(), temp).createComposition()

    /**
     * Sequence 0 is the video; later sequences hold one item whose path is the rendered track
     * file.
     */
    private fun trackOf(c: MediaComposition?, i: Int) = File((c!!.sequences[i] as CompositionSequence).items[0].path)

    @Test
    fun composesVideoThenPreRenderedTracks() {
        val temp = ArrayList<Any?>()
        // An 8000-sample WAV is exactly 1 s, shorter than the 5 s composition.
        val c = compose(RenderConfig(clips, audioTracks = listOf(AudioTrackSpec(wav(8000).path))), temp)!!
        val video = c.sequences[0] as CompositionSequence
        assertEquals(2, c.sequences.size)
        assertEquals(listOf(2f, 1f), video.items.map { it.speed })
        assertTrue(video.normalizeAudio && video.items.all { it.audio })
        // (3 s - 1 s) / 2 + 4 s = 5 s at 8 kHz, the 1 s source then silence
        val out = trackOf(c, 1)
        // The rendered file is the only entry added to temp.
        assertEquals(listOf<Any?>(out), temp)
        assertEquals(40_000, pcm(out).remaining())
        // Sample 7999 is the last one of the 1 s source and 8000 is the first of the padding.
        assertEquals(listOf<Short>(1000, 0), listOf(pcm(out)[7999], pcm(out)[8000]))
        // channel counts differ, so normalization is on even without tracks; audio off skips the probe
        assertTrue((compose(RenderConfig(clips))!!.sequences[0] as CompositionSequence).normalizeAudio)
        val silent = compose(RenderConfig(clips, audioEnabled = false))!!.sequences[0] as CompositionSequence
        assertTrue(!silent.normalizeAudio && silent.items.none { it.audio })
    }

    @Test
    fun edgeCases() {
        // With no clips there is nothing to compose, so no composition is built.
        assertNull(compose(RenderConfig()))
        // unreadable track dropped, the other stays
        val temp = ArrayList<Any?>()
        // Only the readable WAV yields a track, so one audio sequence and one temp file result.
        val c = compose(RenderConfig(clips, audioTracks = listOf(AudioTrackSpec("/no/such.wav"), AudioTrackSpec(wav(10).path))), temp)
        assertEquals(2, c!!.sequences.size)
        assertEquals(1, temp.size)
        // 0.25 s looped with a 0.5 s fade-in fills 5 s; without loop, after a 1 s offset it plays once
        val looped = pcm(trackOf(compose(RenderConfig(clips, audioTracks = listOf(AudioTrackSpec(wav(2000).path, loop = true, fadeIn = 500_000)))), 1))
        // The 0.5 s fade spans 4000 samples, so sample 2000 sits halfway and scales 1000 to 500;
        // from 4000 on, full level holds through the last sample, 39,999.
        assertEquals(listOf<Short>(0, 500, 1000, 1000), listOf(looped[0], looped[2000], looped[4000], looped[39_999]))
        val once = pcm(trackOf(compose(RenderConfig(clips, audioTracks = listOf(AudioTrackSpec(wav(2000).path, startOffset = 1_000_000)))), 1))
        // The 1 s offset leaves samples 0..7999 silent; the 2000-sample source then fills
        // 8000..9999, and 10,000 falls back to silence.
        assertEquals(listOf<Short>(0, 1000, 1000, 0), listOf(once[7999], once[8000], once[9999], once[10_000]))
        // startTime..endTime narrow the edge clips: a from 1.5 s to 3 s (at speed 2), b to its first 1 s
        val cut = compose(RenderConfig(clips, audioTracks = listOf(AudioTrackSpec(wav(10).path)), startTime = 500_000, endTime = 3_000_000))
        // 0.75 s from a plus 1 s from b is 1.75 s, or 14,000 samples.
        assertEquals(14_000, pcm(trackOf(cut, 1)).remaining())
        // only trimStart set: b's 4 s less 1 s
        val tail = compose(RenderConfig(listOf(VideoClip("/v/b.mp4", 1_000_000)), audioTracks = listOf(AudioTrackSpec(wav(10).path))))
        assertEquals(24_000, pcm(trackOf(tail, 1)).remaining())
    }
}
