/*
 * Provides the building blocks for callback-driven sign-in style flows: state checks, wrappers
 * around coroutine deferreds, a three-way result callback, and flow controllers that bundle a
 * Context, a ResultReceiver, an Executor and that callback. A controller is handed to
 * SelectorRunnable, which reports a failed launch through the controller's callback.onError.
 * HiddenActivityExtras writes the receiver and the flow name into an Intent under two fixed keys,
 * and the reading side must use the same keys. The other classes hold listeners, handlers, locks,
 * progress values and single cursor reads.
 */
package unnamed

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.os.CancellationSignal
import android.os.Handler
import android.os.ResultReceiver
import java.util.concurrent.CancellationException
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.ExperimentalCoroutinesApi

/**
 * Both helpers throw IllegalStateException. fail is typed Nothing, so it can end an expression, as
 * in value ?: Checks.fail("missing").
 */
object Checks {
    fun fail(message: String): Nothing = throw IllegalStateException(message)
    /**
     * The message comes first and is built before the test runs, so an interpolated message costs
     * work even when the condition holds.
     */
    fun checkState(message: String, condition: Boolean) {
        if (!condition) throw IllegalStateException(message)
    }
}

class IntPair(@JvmField val first: Int, @JvmField val second: Int)

class DeferredValue(private val deferred: Deferred<*>) {
    /** The value of the finished computation; throws if it has not completed with a value. */
    @OptIn(ExperimentalCoroutinesApi::class)
    fun completedValue(): Any? = deferred.getCompleted()
}

/**
 * Every method acts on the same CompletableDeferred. Only the first of complete,
 * completeExceptionally or cancel changes its state. The first two return true only when that call
 * did the change.
 */
class CompletableValue(@JvmField val deferred: CompletableDeferred<Any?> = CompletableDeferred()) {
    fun complete(value: Any?) = deferred.complete(value)
    fun completeExceptionally(e: Throwable) = deferred.completeExceptionally(e)
    fun cancel(e: CancellationException) = deferred.cancel(e)
}

interface ResultCallback {
    fun onResult(value: Any?)
    fun onError(e: Throwable)
    fun onCancel()
}

object CancellationCheck {
    /**
     * A null signal counts as not cancelled, because null == true is false.
     */
    fun isCancelled(signal: CancellationSignal?): Boolean = signal?.isCanceled == true
}

/**
 * Subclasses share these four fields. The executor is private and is reached only through
 * executor().
 */
open class FlowController(
    @JvmField val context: Context,
    @JvmField val resultReceiver: ResultReceiver,
    private val executor: Executor,
    @JvmField val callback: ResultCallback,
) {
    fun executor(): Executor = executor
}

/**
 * Adds nothing to FlowController; only the type separates it from SignInIntentController.
 */
class BeginSignInController(context: Context, resultReceiver: ResultReceiver, executor: Executor, callback: ResultCallback) :
    FlowController(context, resultReceiver, executor, callback)

class SignInIntentController(context: Context, resultReceiver: ResultReceiver, executor: Executor, callback: ResultCallback) :
    FlowController(context, resultReceiver, executor, callback)

class BeginSignInResult(@JvmField val pendingIntent: PendingIntent)

object HiddenActivityExtras {
    const val EXTRA_RESULT_RECEIVER = "RESULT_RECEIVER"
    const val EXTRA_FLOW_NAME = "FLOW_NAME"
    /**
     * Stores the receiver as a Parcelable extra and the flow name as a String on the given intent,
     * replacing any earlier values under these keys.
     */
    fun put(receiver: ResultReceiver, intent: Intent, flowName: String) {
        intent.putExtra(EXTRA_RESULT_RECEIVER, receiver)
        intent.putExtra(EXTRA_FLOW_NAME, flowName)
    }
}

/** Reports a failed launch to the controller's callback: selector 20 for BEGIN_SIGN_IN, 21 for SIGN_IN_INTENT. */
class SelectorRunnable(private val selector: Int, private val controller: FlowController) : Runnable {
    override fun run() {
        // Any selector other than 20 takes the second name, so 21 gives "Could not start the
        // SIGN_IN_INTENT flow".
        val flow = if (selector == 20) "BEGIN_SIGN_IN" else "SIGN_IN_INTENT"
        // The failure goes to onError, never onCancel, on whatever thread calls run.
        controller.callback.onError(IllegalStateException("Could not start the $flow flow"))
    }
}

interface HostListener

class ListenerHost {
    @JvmField val listeners = ArrayList<HostListener>()
}

class HandlerOwner(@JvmField val handler: Handler)

fun interface PendingRunnable : Runnable

fun interface ErrorTarget {
    fun onError(e: Throwable)
}

class ErrorRunnable(private val target: ErrorTarget, private val error: Throwable, private val selector: Int) : Runnable {
    /**
     * Passes the stored error to the target unchanged.
     */
    override fun run() = target.onError(error)
}

interface MethodResult {
    fun error(code: String, message: String?, details: Any?)
}

class ShareState {
    @JvmField val done = AtomicBoolean()
    @JvmField var pendingResult: MethodResult? = null
}

class ShareHandler(@JvmField var state: Any?)

interface HandlerCallbacks {
    fun onFailure(request: Any?, e: Throwable?, tag: Any?)
}

class HandlerCallbacksAdapter(private val callbacks: HandlerCallbacks) {
    fun onFailure(request: Any?, e: Throwable?, tag: Any?) = callbacks.onFailure(request, e, tag)
}

class HandlerConfig(@JvmField val isLocal: Boolean)

/**
 * Failures travel from here through the adapter to HandlerCallbacks with the same three arguments.
 */
class RequestHandler(@JvmField val config: HandlerConfig, private val callbacks: HandlerCallbacksAdapter) {
    fun onFailure(request: Any?, e: Throwable?, tag: Any?) = callbacks.onFailure(request, e, tag)
}

class LocalRequestHandler(@JvmField val context: Context, @JvmField val config: HandlerConfig)

class PendingRequestEntry(@JvmField val request: Any?, @JvmField val tag: Any?)

/** Keeps the latest progress value reported for each key. */
class ProgressReporter {
    /**
     * This is a plain HashMap with no locking. report overwrites, so report("a", 0.2) followed by
     * report("a", 0.5) leaves only 0.5 for "a".
     */
    @JvmField val progress = HashMap<String, Double>()
    fun report(key: String, value: Double) {
        progress[key] = value
    }
}

class ProgressItem(@JvmField val key: String)

/** Selector 6 turns each id into the placeholder "?". */
class SelectorFunction(private val selector: Int) : (String) -> CharSequence {
    /**
     * The result is "?" whatever the id or selector is, so listOf("a", "b", "c").joinToString(",",
     * transform = SelectorFunction(6)) gives "?,?,?".
     */
    override fun invoke(p1: String): CharSequence = "?"
}

object CursorColumns {
    fun read(cursor: Cursor, column: String): String? {
        // getColumnIndex returns -1 for a column the cursor lacks, which gives null here instead
        // of an exception. getString can still return null for a SQL NULL value.
        val i = cursor.getColumnIndex(column)
        return if (i < 0) null else cursor.getString(i)
    }
}

fun interface Dismissible {
    fun dismiss()
}

class PromptOwner(@JvmField var target: Any?)

class TextPrompt(@JvmField val owner: PromptOwner)

fun interface CompletionAction {
    fun invoke()
}

fun interface BytesCallback {
    fun invoke(bytes: ByteArray?)
}

fun interface FailureCallback {
    fun invoke(e: Throwable)
}

class DynamicRangeRequests {
    /**
     * The lock is a separate monitor object. ArrayList does no locking of its own.
     */
    @JvmField val lock = Any()
    @JvmField val targetDynamicRanges = ArrayList<Any?>()
}

class ComponentContext

fun interface ComponentKey {
    fun create(context: ComponentContext, first: Any?, second: Any?): Any?
}

class ComponentArgs(@JvmField val first: Any?, @JvmField val second: Any?)

fun interface ExceptionCallback {
    fun invoke(e: Exception)
}

interface RegistryListener

class ListenerRegistry {
    @JvmField val lock = Any()
    @JvmField val listeners = ArrayList<RegistryListener>()
}
