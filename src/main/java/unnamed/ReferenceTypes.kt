package unnamed

import android.media.MediaRecorder
import android.util.Log
import java.util.concurrent.Executor
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

class Label(val label: String, val customLabel: String)
class PropertyMetadata(val dataId: String?, val readOnly: Boolean)

/** Parses label maps; missing keys give empty text. */
object LabelParser {
    fun fromJson(map: Map<String, Any?>) = Label(map["label"] as String? ?: "", map["customLabel"] as String? ?: "")
}
object LabelJson { @JvmField val parser = LabelParser }

/** Parses contact data metadata maps; a missing id is null, a missing flag false. */
object PropertyMetadataParser {
    fun fromJson(map: Map<String, Any?>) = PropertyMetadata(map["dataId"] as String?, map["readOnly"] as Boolean? ?: false)
}
object PropertyMetadataJson { @JvmField val parser = PropertyMetadataParser }

class CodecErrorChecker { companion object { @JvmField val INSTANCE = CodecErrorChecker() } }

class AppLogger {
    companion object {
        @JvmField val INSTANCE = AppLogger()
        fun info(message: Any?) { Log.i("AppLogger", "$message") }
        fun error(message: Any?) { Log.e("AppLogger", "$message") }
    }
}

object BarcodeScannerFactory
object ScannerController { @JvmField val scannerFactory = BarcodeScannerFactory }

class TaskRunner(private val executor: Executor) {
    fun execute(block: () -> Unit) = executor.execute(block)
}

fun interface ErrorHandler { fun invoke(error: Throwable) }
fun interface ResultForwarder { fun success(value: Any?) }
open class ViewCommand
fun interface ViewCommandSink { fun accept(command: ViewCommand) }

interface ProcessorEvent
class DirectEvent(@JvmField val payload: Any?) : ProcessorEvent
class AsyncEvent(@JvmField val work: suspend () -> Unit) : ProcessorEvent

/** Handles direct payloads with [handler]; async events run in [scope]. */
class EventProcessor(@JvmField val scope: CoroutineScope, private val handler: (Any?) -> Unit) {
    fun handle(payload: Any?) = handler(payload)
}

/** The suspend block given to launch; index 8 runs the captured AsyncEvent's work. */
class SuspendBlock(private val captured: Any?, private val completion: Continuation<*>?, private val index: Int) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (index == 8) (captured as AsyncEvent).work()
    }
}

open class LifecycleEvent
class PauseEvent : LifecycleEvent() { companion object { @JvmField val INSTANCE = PauseEvent() } }
class ResumeEvent : LifecycleEvent() { companion object { @JvmField val INSTANCE = ResumeEvent() } }

enum class PauseSupport { NONE, PAUSE_ONLY, PAUSE_RESUME }
enum class RecordingCommand { Pause, Resume }
enum class RecordingState { IDLE, RECORD, PAUSE }

object Diagnostics {
    fun noWhenBranchMatched() { Log.w("Diagnostics", "No when branch matched") }
}

/** Pauses and resumes a MediaRecorder; each call reports whether it succeeded. */
class RecordingEngine(private val recorder: MediaRecorder) {
    fun pause() = try { recorder.pause(); true } catch (e: IllegalStateException) { false }
    fun resume() = try { recorder.resume(); true } catch (e: IllegalStateException) { false }
}
class RecordingConfig(@JvmField val pauseSupport: PauseSupport)
class RecordingSession(@JvmField val config: RecordingConfig, @JvmField val engine: RecordingEngine, @JvmField var state: RecordingState)

class Recorder(@JvmField var session: RecordingSession?) {
    fun updateState(session: RecordingSession, state: RecordingState) { session.state = state }
    /** Resumes only from PAUSE, and moves to RECORD only when the engine resumes. */
    fun resume() {
        val s = session ?: return
        if (s.state == RecordingState.PAUSE && s.engine.resume()) updateState(s, RecordingState.RECORD)
    }
}

data class ActionKey(val id: Int)
open class QueuedAction
open class PriorityAction : QueuedAction()
class BarrierAction(@JvmField val callback: ActionCallback) : QueuedAction()
open class KeyedAction(@JvmField val key: Int, @JvmField val callback: ActionCallback) : QueuedAction()
class ScopedAction(@JvmField val session: ActionSession, @JvmField val dependencies: List<ActionKey>) : QueuedAction()

class ActionSession(@JvmField val id: Int) {
    @JvmField var released = false
    @JvmField var cause: Throwable? = null
    fun release(cause: Throwable?) { released = true; this.cause = cause }
}

/** Completion of an action; resolved lambdas run with the value when it completes. */
class ActionCallback {
    @JvmField var done = false
    @JvmField var value: Any? = null
    private val resolved = ArrayList<ActionLambda>()
    fun resolve(lambda: ActionLambda) { resolved.add(lambda) }
    fun complete(value: Any?) {
        done = true
        this.value = value
        resolved.forEach { it(value) }
    }
}

/** 14 completes the captured callback of a dropped action, 15 that of the captured pruned KeyedAction. */
class ActionLambda(private val index: Int, private val captured: Any?) : (Any?) -> Unit {
    override fun invoke(value: Any?) = (if (index == 14) captured as ActionCallback else (captured as KeyedAction).callback).complete(value)
}
