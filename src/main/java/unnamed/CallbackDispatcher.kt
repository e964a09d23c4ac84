/*
 * Each instance acts as a one-argument callback whose behaviour is chosen by caseIndex. Each case
 * casts capturedA, capturedB and the argument to the types it expects, then forwards results or
 * failures to other completion objects or callbacks. Other cases launch HiddenActivity for sign-in
 * flows, remove listeners or handler callbacks, collect read-only contact ids, build request
 * handlers or filter a sequence. If caseIndex is paired with captured values of the wrong types,
 * the first cast throws ClassCastException. Cases 14, 17 and 19 return a value the caller uses,
 * and every other case returns Unit.
 */
package unnamed

import android.app.PendingIntent
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.os.CancellationSignal
import android.os.Handler
import android.provider.ContactsContract

import androidx.credentials.playservices.controllers.identityauth.HiddenActivity

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.jvm.internal.Ref

/**
 * caseIndex 0 to 20 selects a branch of invoke. Any other value, negatives included, falls through
 * to the last branch, which removes a registry listener.
 */
class CallbackDispatcher(val caseIndex: Int, val capturedA: Any?, val capturedB: Any?) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        when (caseIndex) {
            0 -> {
                val first = capturedA as Ref.IntRef
                val second = capturedB as Ref.IntRef
                val pair = p1 as IntPair
                first.element = pair.first
                // Only the second value is capped. For example, a pair (5, 7) stores 5 and 2, and
                // values below 2 pass through unchanged.
                second.element = pair.second.coerceAtMost(2)
                return Unit
            }
            1 -> {
                val deferred = capturedA as DeferredValue
                val target = capturedB as CompletableValue
                // A null throwable means success. A CancellationException cancels the target, and
                // any other throwable completes it exceptionally.
                val e = p1 as Throwable?
                if (e != null) {
                    if (e is CancellationException) {
                        target.cancel(e)
                    } else {
                        target.completeExceptionally(e)
                    }
                } else {
                    // The deferred value is read only when no throwable arrived.
                    target.complete(deferred.completedValue())
                }
                return Unit
            }
            2 -> {
                val callback = capturedA as ResultCallback
                val deferred = capturedB as DeferredValue
                val e = p1 as Throwable?
                if (e != null) {
                    if (e is CancellationException) {
                        // Cancellation reaches the callback through onCancel without the exception
                        // itself, while other failures go to onError.
                        callback.onCancel()
                    } else {
                        callback.onError(e)
                    }
                } else {
                    callback.onResult(deferred.completedValue())
                }
                return Unit
            }
            3 -> {
                val signal = capturedA as CancellationSignal
                val controller = capturedB as BeginSignInController
                val context = controller.context
                val result = p1 as BeginSignInResult
                // A cancelled request returns before the intent is built, so no activity is
                // started.
                if (CancellationCheck.isCancelled(signal)) {
                    return Unit
                }
                val intent = Intent(context, HiddenActivity::class.java)
                // The result receiver and the "BEGIN_SIGN_IN" tag are attached so HiddenActivity
                // can route its outcome back to this controller.
                HiddenActivityExtras.put(controller.resultReceiver, intent, "BEGIN_SIGN_IN")
                // HiddenActivity receives the flow's pending intent under this extra.
                intent.putExtra("EXTRA_FLOW_PENDING_INTENT", result.pendingIntent)
                try {
                    context.startActivity(intent)
                } catch (e: Exception) {
                    // Report the launch failure unless the request was already cancelled
                    if (!CancellationCheck.isCancelled(signal)) {
                        // The launch failure is posted on the controller's executor as
                        // SelectorRunnable case 20, and the sign-in-intent branch uses 21.
                        controller.executor().execute(SelectorRunnable(20, controller))
                    }
                }
                return Unit
            }
            4 -> {
                val signal = capturedA as CancellationSignal
                val controller = capturedB as SignInIntentController
                val context = controller.context
                // Here the argument is the PendingIntent itself, not a result object that wraps
                // one as in case 3.
                val pendingIntent = p1 as PendingIntent
                if (CancellationCheck.isCancelled(signal)) {
                    return Unit
                }
                val intent = Intent(context, HiddenActivity::class.java)
                HiddenActivityExtras.put(controller.resultReceiver, intent, "SIGN_IN_INTENT")
                intent.putExtra("EXTRA_FLOW_PENDING_INTENT", pendingIntent)
                try {
                    context.startActivity(intent)
                } catch (e: Exception) {
                    // Report the launch failure unless the request was already cancelled
                    if (!CancellationCheck.isCancelled(signal)) {
                        controller.executor().execute(SelectorRunnable(21, controller))
                    }
                }
                return Unit
            }
            5 -> {
                val host = capturedA as ListenerHost
                val listener = capturedB as HostListener
                // The listener is removed without taking a lock, unlike the final branch, which
                // holds registry.lock.
                host.listeners.remove(listener)
                return Unit
            }
            6 -> {
                val owner = capturedA as HandlerOwner
                val runnable = capturedB as PendingRunnable
                // Only pending posts of this runnable are dropped, and a run already in progress
                // is not interrupted.
                owner.handler.removeCallbacks(runnable)
                return Unit
            }
            7 -> {
                val handler = capturedA as Handler
                val target = capturedB as ErrorTarget
                val e = p1 as Throwable
                // The error reaches the target later, on the handler's thread, not inside this
                // call.
                handler.post(ErrorRunnable(target, e, 0))
                return Unit
            }
            8 -> {
                val shareHandler = capturedA as ShareHandler
                val response = capturedB as MethodResult
                val result = p1 as Result<*>
                // A successful result is ignored here, and only a failure is acted on.
                val e = result.exceptionOrNull()
                if (e != null) {
                    val state = shareHandler.state as ShareState
                    // done is set and pendingResult is cleared before "Share failed" is reported
                    // with the exception's message.
                    state.done.set(true)
                    state.pendingResult = null
                    response.error("Share failed", e.message, e)
                }
                return Unit
            }
            9 -> {
                val onException = capturedA as Function1<Any?, Any?>
                val failure = capturedB as Ref.ObjectRef<*>
                val e = p1 as Exception?
                val element = failure.element as Throwable?
                onException.invoke(element ?: e)
                return Unit
            }
            10 -> {
                val handler = capturedA as RequestHandler
                val entry = capturedB as PendingRequestEntry
                val e = p1 as Throwable?
                handler.onFailure(entry.request, e, entry.tag)
                return Unit
            }
            11 -> {
                val reporter = capturedA as ProgressReporter
                val item = capturedB as ProgressItem
                val value = p1 as Double
                // The progress value is reported under the item's key.
                reporter.report(item.key, value)
                return Unit
            }
            12 -> {
                val resolver = capturedA as ContentResolver
                val readOnlyIds = capturedB as LinkedHashSet<Any?>
                val ids = p1 as List<String>
                // Keeps only the given contact data ids that are marked read-only
                val result = runCatching {
                    // The selection text is built by joining the ids through SelectorFunction(6),
                    // while the ids themselves are bound as selection arguments. A null cursor
                    // yields an empty list.
                    resolver.query(
                        ContactsContract.Data.CONTENT_URI,
                        arrayOf("_id"),
                        "_id IN (" + ids.joinToString(",", transform = SelectorFunction(6)) +
                            ") AND is_read_only = 1",
                        ids.toTypedArray(),
                        null
                    )?.use { cursor ->
                        val found = if (!cursor.moveToFirst()) {
                            emptyList()
                        } else {
                            buildList {
                                do {
                                    add(CursorColumns.read(cursor, "_id"))
                                } while (cursor.moveToNext())
                            }
                        }
                        found.toList()
                    } ?: emptyList<Any?>()
                }
                // A failure anywhere in the query or while reading rows is held by runCatching, so
                // the set is left unchanged.
                result.onSuccess { readOnlyIds.addAll(it) }
                return Unit
            }
            13 -> {
                val prompt = capturedA as TextPrompt
                val onText = capturedB as Function1<Any?, Any?>
                val s = p1 as String
                (prompt.owner.target as Dismissible).dismiss()
                onText.invoke(s)
                return Unit
            }
            14 -> {
                val context = capturedA as Context
                val callbacks = capturedB as HandlerCallbacks
                val config = p1 as HandlerConfig
                // A local config gets a LocalRequestHandler. Otherwise the callbacks are wrapped
                // in an adapter for a RequestHandler. The new handler is returned instead of Unit.
                return if (config.isLocal) {
                    LocalRequestHandler(context, config)
                } else {
                    RequestHandler(config, HandlerCallbacksAdapter(callbacks))
                }
            }
            15 -> {
                val callback = capturedA as CompletionAction
                val success = capturedB as BytesCallback
                val bytes = p1 as ByteArray?
                callback.invoke()
                success.invoke(bytes)
                return Unit
            }
            16 -> {
                val callback = capturedA as CompletionAction
                val failure = capturedB as FailureCallback
                val e = p1 as Throwable
                callback.invoke()
                failure.invoke(e)
                return Unit
            }
            17 -> {
                // Drops only the first item equal to capturedB, as Sequence.minus(element) does.
                val removed = capturedA as Ref.BooleanRef
                if (!removed.element && p1 == capturedB) {
                    removed.element = true
                    // Returning false excludes the item. For example, filtering [a, b, a] with
                    // capturedB equal to a yields [b, a].
                    return false
                }
                return true
            }
            18 -> {
                val dynamicRanges = capturedA as List<Any?>
                val completion = capturedB as DynamicRangeRequests
                val exception = p1 as Throwable?
                if (exception != null) {
                    // Every range in the batch fails with the same exception.
                    for (range in dynamicRanges) {
                        (range as CompletableValue).completeExceptionally(exception)
                    }
                } else {
                    for (range in dynamicRanges) {
                        (range as CompletableValue).complete(Unit)
                    }
                }
                // The ranges are removed from the tracked set under completion.lock, and only
                // after all of them have been completed.
                synchronized(completion.lock) {
                    completion.targetDynamicRanges.removeAll(dynamicRanges)
                }
                return Unit
            }
            19 -> {
                val argsByKey = capturedA as HashMap<Any?, Any?>
                val context = capturedB as ComponentContext
                val key = p1 as ComponentKey
                var created: Any? = null
                // A key missing from the map goes to Checks.fail, and created stays null if that
                // call returns.
                val found = argsByKey[key]
                if (found != null) {
                    val args = found as ComponentArgs
                    created = key.create(context, args.first, args.second)
                } else {
                    Checks.fail("Required value was null.")
                }
                return created
            }
            20 -> {
                val reported = capturedA as AtomicBoolean
                val callback = capturedB as ExceptionCallback
                val e = p1 as Throwable?
                // Forwards only the first failure, wrapping non-Exception throwables
                if (e != null && reported.compareAndSet(false, true)) {
                    callback.invoke((e as? Exception) ?: IllegalStateException(e.message, e))
                }
                return Unit
            }
            else -> {
                // This branch handles every caseIndex outside 0 to 20.
                val registry = capturedA as ListenerRegistry
                val listener = capturedB as RegistryListener
                // The listener is removed while registry.lock is held.
                synchronized(registry.lock) {
                    registry.listeners.remove(listener)
                }
                return Unit
            }
        }
    }
}
