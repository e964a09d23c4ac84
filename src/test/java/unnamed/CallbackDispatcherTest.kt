/*
 * Robolectric tests for CallbackDispatcher. Each test builds a dispatcher from a case number and
 * two captured values, invokes it with one argument through run, and checks what ends up in the
 * log or in the captured objects. The cases cover deferred completion, sign-in launches, listener
 * removal, handler posts, share errors, content provider queries, filtering and one-shot failure
 * reporting. The log, the IOException e, the logging lambda f and the ResultCallback rec are
 * shared by the tests. JUnit builds a new test instance per method, so each test starts with an
 * empty log.
 */
package unnamed

import android.app.*
import android.content.*
import android.database.*
import android.net.Uri
import android.os.*
import android.provider.ContactsContract
import androidx.credentials.playservices.controllers.identityauth.HiddenActivity
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class CallbackDispatcherTest {
    private fun run(case: Int, a: Any?, b: Any?, p: Any?) = CallbackDispatcher(case, a, b).invoke(p)
    private val app get() = RuntimeEnvironment.getApplication()
    private val log = ArrayList<Any?>()
    private val e = IOException("boom")
    private val f: (Any?) -> Any? = { log.add(it) }
    private val rec = object : ResultCallback {
        override fun onResult(value: Any?) { log.add(value) }
        override fun onError(e: Throwable) { log.add(e) }
        override fun onCancel() { log.add("cancel") }
    }
    /**
     * The PendingIntent is created lazily, so it is made only after Robolectric has set up the
     * application. getActivity is passed FLAG_IMMUTABLE because newer API levels require a
     * mutability flag.
     */
    private val pi by lazy { PendingIntent.getActivity(app, 0, Intent(), PendingIntent.FLAG_IMMUTABLE) }

    /**
     * A fake contacts provider that cd12 registers under ContactsContract.AUTHORITY. Setting fail
     * makes every query throw SecurityException.
     */
    class DataProvider : ContentProvider() {
        companion object { var fail = false }
        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, v: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor? {
            if (fail) throw SecurityException()
            // Asserts that the dispatcher asks for read-only rows among the given ids, with one ?
            // per id. Three ids give "_id IN (?,?,?) AND is_read_only = 1".
            check(s == "_id IN (" + a!!.joinToString(",") { "?" } + ") AND is_read_only = 1")
            // Only ids 2 and 4 are returned as rows, so querying 1, 2 and 3 returns just 2.
            return MatrixCursor(arrayOf("_id")).apply { a.filter { it == "2" || it == "4" }.forEach { addRow(arrayOf(it)) } }
        }
    }

    /**
     * With the pair (5, 7) the second ref ends at 2, while (-3, 1) keeps 1. Values above the cap
     * are lowered, and smaller ones pass through unchanged.
     */
    @Test fun cd0_capsSecond() {
        val a = Ref.IntRef(); val b = Ref.IntRef()
        run(0, a, b, IntPair(5, 7)); assertEquals(5 to 2, a.element to b.element)
        run(0, a, b, IntPair(-3, 1)); assertEquals(-3 to 1, a.element to b.element)
    }

    @Test fun cd1_cd2_deferredOutcomes() {
        val done = DeferredValue(CompletableDeferred("v")); val unfinished = DeferredValue(CompletableDeferred<Int>()); val t = List(3) { CompletableValue() }
        // Covers three outcomes: a completed deferred with no error, an unfinished one with e, and
        // an unfinished one with a CancellationException. Case 1 carries each outcome into its
        // CompletableValue. Case 2 reports it to rec as a result, an error or a cancel.
        listOf(done to null, unfinished to e, unfinished to CancellationException()).forEachIndexed { i, (d, x) -> run(1, d, t[i], x); run(2, rec, d, x) }
        assertEquals(listOf("v", e, "cancel"), log); assertEquals("v", t[0].deferred.getCompleted())
        assertSame(e, t[1].deferred.getCompletionExceptionOrNull()); assertTrue(t[2].deferred.getCompletionExceptionOrNull() is CancellationException)
    }

    /**
     * Shared by cases 3 and 4. A cancelled signal must start nothing. An uncancelled signal must
     * start HiddenActivity with the receiver, the flow name and the pending intent as extras. A
     * failed start must be reported through the executor as an IllegalStateException whose message
     * names the flow.
     */
    private fun signIn(case: Int, flow: String, make: (Context, ResultReceiver, Executor, ResultCallback) -> FlowController, p: Any) {
        // The executor only queues runnables. This lets the test show that the failure is not
        // reported before queued[0] runs.
        val rr = ResultReceiver(null); val queued = ArrayList<Runnable>(); val ex = Executor { queued.add(it) }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        run(case, CancellationSignal().apply { cancel() }, make(activity, rr, ex, rec), p)
        assertNull(shadowOf(activity).nextStartedActivity)
        run(case, CancellationSignal(), make(activity, rr, ex, rec), p)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(HiddenActivity::class.java.name, started.component!!.className)
        assertSame(rr, started.getParcelableExtra<ResultReceiver>(HiddenActivityExtras.EXTRA_RESULT_RECEIVER))
        assertEquals(flow, started.getStringExtra(HiddenActivityExtras.EXTRA_FLOW_NAME))
        assertSame(pi, started.getParcelableExtra<PendingIntent>("EXTRA_FLOW_PENDING_INTENT"))
        shadowOf(app).checkActivities(true) // unregistered activities now fail to start
        // This run starts from the application context instead of the activity, so the start fails
        // and the error path is taken.
        run(case, CancellationSignal(), make(app, rr, ex, rec), p)
        assertTrue(log.isEmpty() && queued.size == 1)
        queued[0].run(); assertTrue((log.single() as IllegalStateException).message!!.contains(flow))
    }

    @Test fun cd3_beginSignIn() = signIn(3, "BEGIN_SIGN_IN", ::BeginSignInController, BeginSignInResult(pi))

    @Test fun cd4_signInIntent() = signIn(4, "SIGN_IN_INTENT", ::SignInIntentController, pi)

    @Test fun cd5_cd21_removeListener() {
        // Case 5 removes the listener from a ListenerHost. run(99) removes it from a
        // ListenerRegistry, the branch the test name labels 21.
        val host = ListenerHost(); val h = object : HostListener {}; host.listeners.add(h); run(5, host, h, null)
        val reg = ListenerRegistry(); val r = object : RegistryListener {}; reg.listeners.add(r); run(99, reg, r, null)
        assertTrue(host.listeners.isEmpty() && reg.listeners.isEmpty())
    }

    /**
     * r is removed before the looper runs, so only the second post executes.
     */
    @Test fun cd6_removedNeverRuns() {
        val owner = HandlerOwner(Handler(Looper.getMainLooper())); val r = PendingRunnable { log.add(1) }
        owner.handler.post(r); owner.handler.post { log.add(2) }
        run(6, owner, r, null); shadowOf(Looper.getMainLooper()).idle(); assertEquals(listOf(2), log)
    }

    /**
     * The error target must run on the handler's thread. The test checks this by logging
     * Thread.currentThread() alongside e.
     */
    @Test fun cd7_errorOnHandlerThread() {
        val thread = HandlerThread("t").apply { start() }
        run(7, Handler(thread.looper), ErrorTarget { log.add(it to Thread.currentThread()) }, e)
        shadowOf(thread.looper).idle(); assertEquals(listOf(e to thread), log); thread.quit()
    }

    /**
     * A success result leaves the pending result in place and done false. A failure reports "Share
     * failed" with the message and the throwable, sets done and clears pendingResult.
     */
    @Test fun cd8_shareFailure() {
        val sink = object : MethodResult { override fun error(code: String, message: String?, details: Any?) { log.add(listOf(code, message, details)) } }
        val state = ShareState().apply { pendingResult = sink }; val handler = ShareHandler(state)
        run(8, handler, sink, Result.success(1)); assertTrue(log.isEmpty() && !state.done.get())
        run(8, handler, sink, Result.failure<Int>(e))
        assertEquals(listOf(listOf("Share failed", "boom", e)), log); assertTrue(state.done.get() && state.pendingResult == null)
    }

    /**
     * With nothing stored, the incoming e goes to f. Once stored holds earlier, earlier is passed
     * instead of e.
     */
    @Test fun cd9_storedFailureWins() {
        val stored = Ref.ObjectRef<Any?>(); val earlier = IllegalStateException()
        run(9, f, stored, e); stored.element = earlier; run(9, f, stored, e); assertEquals(listOf(e, earlier), log)
    }

    /**
     * Case 14 builds a handler from HandlerConfig, and true gives a LocalRequestHandler holding
     * the context. Case 10, run on the handler built from false, reports a failure to onFailure
     * with the entry's request, e and the tag 7.
     */
    @Test fun cd10_cd14_requestHandlers() {
        val cb = object : HandlerCallbacks { override fun onFailure(request: Any?, e: Throwable?, tag: Any?) { log.add(listOf(request, e, tag)) } }
        assertSame(app, (run(14, app, cb, HandlerConfig(true)) as LocalRequestHandler).context)
        run(10, run(14, app, cb, HandlerConfig(false)), PendingRequestEntry("req", 7), e)
        assertEquals(listOf(listOf("req", e, 7)), log)
    }

    /**
     * Progress is stored under the item's key, here "a" mapped to 0.5.
     */
    @Test fun cd11_progressByKey() {
        val reporter = ProgressReporter(); run(11, reporter, ProgressItem("a"), 0.5); assertEquals(mapOf("a" to 0.5), reporter.progress)
    }

    /**
     * ids keeps its existing "9" and gains only the ids the provider returns as read-only. When
     * the query throws SecurityException, ids is left unchanged and the exception does not escape.
     */
    @Test fun cd12_readOnlyIds() {
        val ids = LinkedHashSet<Any?>(listOf("9"))
        Robolectric.setupContentProvider(DataProvider::class.java, ContactsContract.AUTHORITY)
        run(12, app.contentResolver, ids, listOf("1", "2", "3")); assertEquals(setOf("9", "2"), ids)
        DataProvider.fail = true
        run(12, app.contentResolver, ids, listOf("4")); assertEquals(setOf("9", "2"), ids)
    }

    /**
     * The owner's dialog is dismissed before the text reaches f.
     */
    @Test fun cd13_dismissThenText() {
        run(13, TextPrompt(PromptOwner(Dismissible { log.add("dismissed") })), f, "hi"); assertEquals(listOf("dismissed", "hi"), log)
    }

    /**
     * In both cases the completion action runs before the bytes callback or the failure callback.
     */
    @Test fun cd15_cd16_completionFirst() {
        val done = CompletionAction { log.add("done") }; val bytes = byteArrayOf(1)
        run(15, done, BytesCallback { log.add(it) }, bytes); run(16, done, FailureCallback { log.add(it) }, e)
        assertEquals(listOf("done", bytes, "done", e), log)
    }

    /**
     * The dispatcher is used as a filter predicate. It drops the first element equal to 2 and
     * keeps later ones, with the BooleanRef remembering that one was dropped. When no 2 is
     * present, every element passes.
     */
    @Test fun cd17_dropsFirstEqual() {
        fun drop(vararg x: Int) = CallbackDispatcher(17, Ref.BooleanRef(), 2).let { d -> x.asSequence().filter { d(it) as Boolean }.toList() }
        assertEquals(listOf(1, 3, 2), drop(1, 2, 3, 2)); assertEquals(listOf(1, 3), drop(1, 3))
    }

    /**
     * A null argument completes the listed value with Unit, and e completes it exceptionally. Both
     * listed values are removed from targetDynamicRanges, and the unlisted one stays.
     */
    @Test fun cd18_dynamicRanges() {
        val req = DynamicRangeRequests(); val a = CompletableValue(); val b = CompletableValue(); val other = CompletableValue()
        req.targetDynamicRanges.addAll(listOf(a, other, b))
        run(18, listOf(a), req, null); run(18, listOf(b), req, e)
        assertEquals(Unit, a.deferred.getCompleted()); assertSame(e, b.deferred.getCompletionExceptionOrNull())
        assertEquals(listOf(other), req.targetDynamicRanges)
    }

    /**
     * The key is looked up in args and then called with the context and the args' fields. A fresh
     * ComponentKey lambda is a different instance, so the lookup yields null and the Kotlin
     * checkNotNull default message is thrown.
     */
    @Test fun cd19_createOrFail() {
        val c = ComponentContext(); val key = ComponentKey { k, x, y -> listOf(k, x, y) }; val args = hashMapOf<Any?, Any?>(key to ComponentArgs("x", 2))
        assertEquals(listOf(c, "x", 2), run(19, args, c, key))
        assertEquals("Required value was null.", assertThrows(IllegalStateException::class.java) { run(19, args, c, ComponentKey { _, _, _ -> 0 }) }.message)
    }

    /**
     * Only the first failure per AtomicBoolean reaches the callback. An Error is wrapped in an
     * IllegalStateException that keeps its message and cause. The later e on the same flag is
     * dropped, while a fresh flag lets e through unwrapped. A null argument does not use up the
     * flag.
     */
    @Test fun cd20_firstFailureOnly() {
        val cb = ExceptionCallback { log.add(it) }; val flag = AtomicBoolean(); val error = OutOfMemoryError("oom")
        run(20, flag, cb, null); run(20, flag, cb, error); run(20, flag, cb, e); run(20, AtomicBoolean(), cb, e)
        val wrapped = log[0] as IllegalStateException
        assertEquals("oom", wrapped.message); assertSame(error, wrapped.cause); assertEquals(listOf(wrapped, e), log)
    }
}
