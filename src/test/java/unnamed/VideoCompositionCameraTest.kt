/*
 * Robolectric tests for several VideoCompositionBuilder constructors and the method each one
 * drives: building surface and audio configs, flushing pending work, releasing surfaces, building
 * dispatchers, creating a camera node and linking surface edges. Main-looper posts run only when
 * idle() is called, so each test checks state before and after queued work. lastLog reads the most
 * recent Robolectric log message so failure text can be compared.
 */
package unnamed

import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.Looper
import android.util.Size
import android.view.Surface
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.util.AbstractMap.SimpleEntry
import java.util.concurrent.Executor

@RunWith(RobolectricTestRunner::class)
class VideoCompositionCameraTest {
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun lastLog() = ShadowLog.getLogs().last().msg

    /**
     * Records the outputs it receives and whether release was called, so tests can see when posted
     * work reaches it.
     */
    private class Consumer : FrameConsumer {
        var outputs: List<SurfaceOutput>? = null
        var released = false
        override fun onOutputs(outputs: List<SurfaceOutput>) { this.outputs = outputs }
        override fun release() { released = true }
    }

    @Test fun surfaceConfig() {
        val surface = ManagedSurface()
        val range = DynamicRangeSpec(1, 8)
        // The constructor's 2 and 5 come back as mirrorMode and surfaceGroupId in the config.
        val config = VideoCompositionBuilder(2, 5, surface, emptyList<Any>(), range).buildSurfaceConfig()!!
        assertEquals(listOf(surface, 2, 5, range), with(config) { listOf(this.surface, mirrorMode, surfaceGroupId, dynamicRange) })
        // A null surface and mirrorMode give null and a log naming both missing properties.
        assertNull(VideoCompositionBuilder(null, 5, null, emptyList<Any>(), range).buildSurfaceConfig())
        assertEquals("Missing required properties: surface mirrorMode", lastLog())
    }

    @Test fun audioConfig() {
        val config = VideoCompositionBuilder(1, 44100, 48000, 2, 2).buildAudioConfig()!!
        assertEquals(listOf(1, 44100, 48000, 2, 2), with(config) { listOf(audioSource, captureSampleRate, encodeSampleRate, channelCount, audioFormat) })
        // A zero capture sample rate rejects the config, and the log calls it non-positive.
        assertNull(VideoCompositionBuilder(1, 0, 48000, 2, 2).buildAudioConfig())
        assertEquals("Required settings missing or non-positive: captureSampleRate", lastLog())
    }

    @Test fun flushPending() {
        val ran = mutableListOf<String>()
        val queue = CommandQueue(Handler(Looper.getMainLooper()))
        val now = WorkBatch(mutableListOf(Runnable { ran += "now" }))
        val before = DispatchMonitor.dispatches.get()
        val state = PendingState(true, WorkBatch(mutableListOf(Runnable { ran += "state" })))
        // With runImmediately true, only the "now" batch runs on the executor and one dispatch is
        // counted. The state batch is left alone.
        VideoCompositionBuilder(Executor { it.run() }, now, queue, null, state).flushPending()
        assertEquals(listOf("now"), ran)
        assertEquals(before + 1, DispatchMonitor.dispatches.get())
        // With runImmediately false, the state batch is posted through the queue's handler. It
        // runs only after idle() and adds no dispatch.
        state.runImmediately = false
        VideoCompositionBuilder(Executor { it.run() }, now, queue, null, state).flushPending()
        assertEquals(listOf("now"), ran)
        idle()
        assertEquals(listOf("now", "state"), ran)
        assertEquals(before + 1, DispatchMonitor.dispatches.get())
    }

    @Test fun releaseSurfaces() {
        // Runs once with one output config and once with two. The extra surface is closed and the
        // secondary consumer released only when there are two.
        for (outputs in 1..2) {
            val set = SurfaceSet(ManagedSurface(), ManagedSurface(), ManagedSurface(), List(outputs) { OutputConfig(ManagedSurface(), emptyList<Any>(), 0, 0, DynamicRangeSpec(1, 8)) })
            val bundle = ComponentBundle().apply { surfaceSet = set; primaryConsumer = Consumer(); secondaryConsumer = Consumer() }
            VideoCompositionBuilder(null, null, bundle, null, null).releaseSurfaces()
            assertTrue(set.primarySurface.terminationFuture.isDone && set.secondarySurface!!.closed)
            assertEquals(outputs == 2, set.extraSurface!!.closed)
            // Releasing the consumer is posted to the main looper, so it stays false until idle().
            assertFalse((bundle.primaryConsumer as Consumer).released)
            idle()
            assertTrue((bundle.primaryConsumer as Consumer).released)
            assertEquals(outputs == 2, (bundle.secondaryConsumer as Consumer).released)
        }
        val bundle = ComponentBundle().apply { surfaceSet = SurfaceSet(ManagedSurface(), null, null, emptyList()); primaryConsumer = Consumer() }
        var error: Throwable? = null
        // Called off the main thread, it throws IllegalStateException and leaves the primary
        // surface open.
        Thread { try { VideoCompositionBuilder(null, null, bundle, null, null).releaseSurfaces() } catch (e: Throwable) { error = e } }.apply { start(); join() }
        assertTrue(error is IllegalStateException)
        assertFalse(bundle.surfaceSet!!.primarySurface.closed)
    }

    @Test fun getBuildsFreshDispatchers() {
        // Each get() asks every InstanceSource for a new instance, so two dispatchers share no
        // parts. The two TimeSource sources give distinct clock and uptimeClock objects.
        val vc = VideoCompositionBuilder(InstanceSource { object : Executor { override fun execute(r: Runnable) = r.run() } }, InstanceSource { BackendLookup() }, InstanceSource { WorkPlanner() }, InstanceSource { TimeSource() }, InstanceSource { TimeSource() })
        val a = vc.get() as ScheduledDispatcher
        val b = vc.get() as ScheduledDispatcher
        assertNotSame(a, b)
        assertNotSame(a.executor, b.executor); assertNotSame(a.backends, b.backends); assertNotSame(a.planner, b.planner)
        assertNotSame(a.clock, b.clock); assertNotSame(a.clock, a.uptimeClock)
    }

    @Test fun createNodeFlagsQuirk() {
        // Only camera "0" lists DeviceQuirks.AFFECTING_QUIRK, so only its node is flagged. The
        // rotation of 90 comes from CameraConfigInfo.
        val registry = CameraRegistry(mapOf("0" to listOf(DeviceQuirks.AFFECTING_QUIRK), "1" to listOf("OtherQuirk")))
        for ((id, affected) in listOf("0" to true, "1" to false)) {
            val input = NodeInput()
            val node = VideoCompositionBuilder(CameraRepository(), CameraConfigInfo(90, id), StreamSpecProvider(), CameraProviderState(registry), SessionConfigProvider())
                .createNode(input, emptyMap<Any, Any>(), emptyMap<Any, Any>())
            assertEquals(affected, node.quirkAffected)
            assertEquals(90, node.sensorRotation)
            assertSame(input, node.input)
        }
    }

    @Test fun linkSurfaceEdge() {
        val handleA = CameraHandle(); val handleB = CameraHandle()
        val edgeA = SurfaceEdge(StreamSpec(Size(640, 480)), true, ManagedSurface())
        val edgeB = SurfaceEdge(StreamSpec(Size(320, 240)), false, ManagedSurface())
        val consumer = Consumer()
        val out = SurfaceEdge(StreamSpec(Size(640, 480)), false, ManagedSurface(), consumer)
        val cfg = DualOutConfig(DualOutConfig.Side(Rect(0, 0, 10, 10), 90, true, 34), DualOutConfig.Side(Rect(1, 1, 5, 5), 180, false, 35))
        val vc = VideoCompositionBuilder()
        // No outputs arrive until the output edge's surface is provided. After that, both outputs
        // reach the consumer on idle(). The first output carries the provided surface, handleA and
        // edgeA's resolution. The second carries the second side's crop, rotation and mirroring,
        // no camera handle, and edgeB's resolution.
        vc.linkSurfaceEdge(handleA, handleB, edgeA, edgeB, SimpleEntry(cfg, out))
        idle()
        assertNull(consumer.outputs)
        val surface = Surface(SurfaceTexture(0))
        out.settableSurface.provideSurface(surface)
        idle()
        val (a, b) = consumer.outputs!!
        assertSame(surface, a.surface); assertEquals(34, b.format)
        assertEquals(listOf(Rect(0, 0, 10, 10), 90, true, handleA, Size(640, 480)), with(a.config) { listOf(cropRect, rotationDegrees, mirroring, cameraHandle, resolution) })
        assertEquals(listOf(Rect(1, 1, 5, 5), 180, false, null, Size(320, 240)), with(b.config) { listOf(cropRect, rotationDegrees, mirroring, cameraHandle, resolution) })
        val e = assertThrows(IllegalStateException::class.java) { vc.linkSurfaceEdge(handleA, handleB, edgeA, edgeB, SimpleEntry(cfg, out)) }
        assertEquals("Consumer can only be linked once.", e.message)
    }
}
