/*
 * Wires camera surfaces to their consumers. ManagedSurface holds a Surface that is supplied later
 * through a SettableFuture, and SurfaceEdge carries it together with its stream spec and an
 * optional FrameConsumer. FutureUtils.transformAsync can apply SurfaceOutputFactory to
 * surfaceFuture() to get two SurfaceOutputs that share the Surface, and addCallback with a
 * LinkCallback then hands that list to the edge's consumer. Closing the ManagedSurface releases
 * the Surface and completes terminationFuture, and after that SurfaceReleaseTask can release the
 * consumer. WorkBatch and its runnables run queued work in batches, and the rest are log helpers
 * and plain configuration holders.
 */
package unnamed

import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Size
import android.view.Surface
import com.google.common.util.concurrent.AsyncFunction
import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicInteger

object ErrorLog {
    /**
     * These three helpers only write to Log and return, so execution continues after a call to
     * fail.
     */
    @JvmStatic fun fail(message: String) { Log.e("ErrorLog", message) }
}

object ImageLog {
    @JvmStatic fun fail(message: String) { Log.e("ImageLog", message) }
}

object FeatureLog {
    @JvmStatic fun debug(tag: String, message: String) { Log.d(tag, message) }
}

/** A surface that is provided later; closing releases the provided Surface and completes [terminationFuture]. */
class ManagedSurface {
    /**
     * The surface can be set once. provideSurface returns false if it was already set or cancelled
     * by close.
     */
    private val surface: SettableFuture<Surface> = SettableFuture.create()
    @JvmField val terminationFuture: SettableFuture<Void?> = SettableFuture.create()
    @JvmField var closed = false
    fun provideSurface(value: Surface) = surface.set(value)
    fun surfaceFuture(): ListenableFuture<Surface> = surface
    fun close() {
        if (closed) return
        closed = true
        // cancel(false) succeeds only while no Surface has been provided, and then there is
        // nothing to release. If it fails, the future already holds the provided Surface, so
        // getDone returns it and release frees it. A second close returns early, so getDone never
        // sees the cancelled future.
        if (!surface.cancel(false)) Futures.getDone(surface).release()
        // terminationFuture completes only after the Surface is released, so anything waiting on
        // it sees a released Surface.
        terminationFuture.set(null)
    }
}

class DynamicRangeSpec(@JvmField val encoding: Int, @JvmField val bitDepth: Int)

class OutputConfig(
    @JvmField val surface: ManagedSurface, @JvmField val sharedSurfaces: List<*>, @JvmField val mirrorMode: Int,
    @JvmField val surfaceGroupId: Int, @JvmField val dynamicRange: DynamicRangeSpec
)

class AudioSettings(
    @JvmField val audioSource: Int, @JvmField val captureSampleRate: Int, @JvmField val encodeSampleRate: Int,
    @JvmField val channelCount: Int, @JvmField val audioFormat: Int
)

/** Work collected for one dispatch; [flush] runs it in order and empties the batch. */
class WorkBatch(private val work: MutableList<Runnable>) {
    fun flush() {
        // Takes a copy and clears the list before running, so work added by a running task goes
        // into the emptied list for the next flush instead of changing the list being iterated. If
        // a task throws, the tasks after it in this batch are lost, because the list is already
        // cleared.
        val pending = work.toList()
        work.clear()
        pending.forEach { it.run() }
    }
}

class PendingState(@JvmField var runImmediately: Boolean, @JvmField val batch: WorkBatch)

class BatchRunnable(kind: Int, private val batch: WorkBatch) : Runnable {
    /**
     * Both this and PendingFlushTask only flush the batch, whatever kind they are given.
     */
    override fun run() = batch.flush()
}

class PendingFlushTask(private val state: PendingState, kind: Int) : Runnable {
    override fun run() = state.batch.flush()
}

object DispatchMonitor {
    /**
     * Atomic, so increments from several threads are all counted.
     */
    @JvmField val dispatches = AtomicInteger()
    @JvmStatic fun onDispatched() { dispatches.incrementAndGet() }
}

class CommandQueue(private val handler: Handler) {
    fun post(task: Runnable, atFront: Boolean) {
        // postAtFrontOfQueue puts the task ahead of messages already queued. post appends it
        // behind them.
        if (atFront) handler.postAtFrontOfQueue(task) else handler.post(task)
    }
}

object Threads {
    /**
     * Compares the calling thread's Looper with the main one. A thread with no Looper gets null
     * and fails, and check throws IllegalStateException.
     */
    @JvmStatic fun checkMainThread() = check(Looper.myLooper() == Looper.getMainLooper()) { "Not in application's main thread" }
}

object ExecutorProvider {
    /**
     * Makes a new main-looper Handler on each execute. Tasks always run later on the main thread,
     * even when the caller is already on it.
     */
    @JvmStatic fun mainThread(): Executor = Executor { Handler(Looper.getMainLooper()).post(it) }
}

object FutureUtils {
    /**
     * Cancelling the returned future does not cancel the input future.
     */
    @JvmStatic fun <V> nonCancelling(future: ListenableFuture<V>): ListenableFuture<V> = Futures.nonCancellationPropagating(future)
    /**
     * The function runs on the executor only after the input succeeds. An input failure or
     * cancellation passes to the output without calling it.
     */
    @JvmStatic fun <I, O> transformAsync(input: ListenableFuture<I>, function: AsyncFunction<in I, out O>, executor: Executor): ListenableFuture<O> =
        Futures.transformAsync(input, function, executor)
    @JvmStatic fun <V> addCallback(future: ListenableFuture<V>, callback: FutureCallback<in V>, executor: Executor) =
        Futures.addCallback(future, callback, executor)
}

/** Takes the outputs made for it, and is released once the surface it used has terminated. */
interface FrameConsumer {
    fun onOutputs(outputs: List<SurfaceOutput>)
    fun release()
}

class SurfaceSet(
    @JvmField var primarySurface: ManagedSurface, @JvmField var secondarySurface: ManagedSurface?,
    @JvmField var extraSurface: ManagedSurface?, @JvmField var outputs: List<OutputConfig>
)

class SurfaceReleaseTask(private val consumer: FrameConsumer?, index: Int) : Runnable {
    /**
     * A null consumer makes this do nothing.
     */
    override fun run() { consumer?.release() }
}

fun interface InstanceSource { fun get(): Any }

interface InstanceProvider { fun get(): Any }

class WorkPlanner

class BackendLookup

class TimeSource

class ScheduledDispatcher(
    @JvmField val executor: Executor, @JvmField val backends: BackendLookup, @JvmField val planner: WorkPlanner,
    @JvmField val clock: TimeSource, @JvmField val uptimeClock: TimeSource
)

class CameraRepository
class NodeInput
class StreamSpecProvider
class SessionConfigProvider
class CameraHandle

class CameraConfigInfo(@JvmField val sensorRotation: Int, @JvmField val cameraId: String)

/** Quirk names of each camera, by camera id. */
class CameraRegistry(private val quirks: Map<String, List<String>>) {
    /**
     * Returns null for an unknown camera id, and isAffected treats null as not affected.
     */
    fun find(id: String): List<String>? = quirks[id]
}

class CameraProviderState(@JvmField val cameraInfos: CameraRegistry)

object DeviceQuirks {
    const val AFFECTING_QUIRK = "DualSurfaceQuirk"
    /**
     * Needs an exact, case-sensitive entry equal to AFFECTING_QUIRK.
     */
    @JvmStatic fun isAffected(quirks: List<String>?) = quirks?.contains(AFFECTING_QUIRK) == true
}

class CaptureNode(
    @JvmField val input: NodeInput, @JvmField val repository: CameraRepository, @JvmField val sensorRotation: Int,
    @JvmField val map: Map<*, *>, @JvmField val map2: Map<*, *>, @JvmField val streamSpecs: StreamSpecProvider,
    @JvmField val sessionConfigs: SessionConfigProvider, @JvmField val quirkAffected: Boolean
)

class StreamSpec(@JvmField val resolution: Size)

class SurfaceEdge(
    @JvmField val streamSpec: StreamSpec, @JvmField val hasCameraTransform: Boolean,
    @JvmField val settableSurface: ManagedSurface, @JvmField val consumer: FrameConsumer? = null
) {
    @JvmField var consumerLinked = false
    /**
     * Throws IllegalStateException as soon as close has run on the edge's surface.
     */
    fun checkNotClosed() = check(!settableSurface.closed) { "Edge is already closed." }
}

class DualOutConfig(@JvmField val primary: Side, @JvmField val secondary: Side) {
    class Side(@JvmField val cropRect: Rect, @JvmField val rotationDegrees: Int, @JvmField val mirroring: Boolean, @JvmField val format: Int)
}

class OutputSurfaceConfig(
    @JvmField val resolution: Size, @JvmField val cropRect: Rect, @JvmField val cameraHandle: CameraHandle?,
    @JvmField val rotationDegrees: Int, @JvmField val mirroring: Boolean
)

class SurfaceOutput(@JvmField val surface: Surface, @JvmField val format: Int, @JvmField val config: OutputSurfaceConfig)

/** Makes one output per side from the surface the edge's consumer provided. */
class SurfaceOutputFactory(
    edge: SurfaceEdge, source: ManagedSurface, private val format: Int,
    private val inA: OutputSurfaceConfig, private val inB: OutputSurfaceConfig
) : AsyncFunction<Surface, List<SurfaceOutput>> {
    /**
     * Completes at once with two outputs that share the same Surface and format and differ only in
     * config, inA first and then inB.
     */
    override fun apply(input: Surface): ListenableFuture<List<SurfaceOutput>> =
        Futures.immediateFuture(listOf(SurfaceOutput(input, format, inA), SurfaceOutput(input, format, inB)))
}

class LinkCallback(kind: Int, owner: Any, private val edge: SurfaceEdge, flag: Boolean) : FutureCallback<List<SurfaceOutput>> {
    /**
     * With no consumer on the edge, the outputs are dropped.
     */
    override fun onSuccess(result: List<SurfaceOutput>) { edge.consumer?.onOutputs(result) }
    /**
     * A failure is only logged, and the consumer is never told.
     */
    override fun onFailure(t: Throwable) { Log.e("LinkCallback", "Outputs could not be made", t) }
}
