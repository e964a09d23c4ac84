/*
 * Robolectric tests for ReferenceDispatcher, whose variant number picks the target that invoke
 * forwards its argument to. ReferenceDispatcher(v) alone carries a fixed receiver, owner, name and
 * signature, which the metadata test checks. bound() supplies a receiver explicitly. The remaining
 * tests drive each target through invoke: executors, event processing, logging, map parsing,
 * recorder pause and resume, action queue pruning, result forwarding and codec error
 * classification.
 */
package unnamed

import android.media.MediaCodec
import android.media.MediaRecorder
import android.util.Log
import com.google.mlkit.vision.barcode.*
import kotlin.jvm.internal.ClassBasedDeclarationContainer
import kotlinx.coroutines.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import unnamed.PauseSupport.*
import unnamed.RecordingState.*

@RunWith(RobolectricTestRunner::class)
class ReferenceDispatcherTest {
    // Only the receiver and the variant are exercised through this helper. The owner, name and
    // signature passed here are never checked.
    private fun bound(variant: Int, receiver: Any?) = ReferenceDispatcher(1, receiver, Any::class.java, "f", "f()V", 0, variant)

    @Test fun metadata() {
        // Variants 0 and 99 both resolve to PropertyMetadataParser.fromJson.
        for ((v, recv, owner, name, sig) in listOf(
            listOf(1, LabelParser, LabelParser::class.java, "fromJson", "Label;"),
            listOf(0, PropertyMetadataParser, PropertyMetadataParser::class.java, "fromJson", "PropertyMetadata;"),
            listOf(99, PropertyMetadataParser, PropertyMetadataParser::class.java, "fromJson", "PropertyMetadata;"),
            listOf(4, CodecErrorChecker.INSTANCE, CodecErrorChecker::class.java, "isTransientCodecException", "Z"),
            listOf(8, AppLogger.INSTANCE, AppLogger::class.java, "info", "V"),
            listOf(11, AppLogger.INSTANCE, AppLogger::class.java, "error", "V"),
            listOf(13, BarcodeScannerFactory, BarcodeScannerFactory::class.java, "defaultBarcodeScannerFactory", "BarcodeScanner;"))) {
            val r = ReferenceDispatcher(v as Int)
            assertSame(recv, r.boundReceiver)
            assertEquals(owner, (r.owner as ClassBasedDeclarationContainer).jClass)
            assertEquals(name, r.name)
            // Signatures are JVM descriptors: they start with the name and "(" and end with the
            // return type. For example, "Z" means boolean and "V" means void.
            assertTrue(r.signature.startsWith("$name(") && r.signature.endsWith(sig as String))
        }
    }

    @Test fun taskRunner() {
        val log = mutableListOf<String>()
        // The executor logs before running the block, which shows that invoke routes the block
        // through execute.
        bound(22, TaskRunner { log += "executor"; it.run() }).invoke({ log += "block" })
        assertEquals(listOf("executor", "block"), log)
    }

    // Direct events go to the handler in list order, an AsyncEvent is launched in the processor's
    // scope, and the unknown event is skipped. Under Dispatchers.Unconfined the launched work runs
    // at once until gate.await() suspends. So "async" is logged between 1 and 2 and one child job
    // remains. Completing gate resumes that job on the calling thread.
    @Test fun events() {
        val log = mutableListOf<Any?>()
        val job = Job()
        val gate = CompletableDeferred<Unit>()
        val async = AsyncEvent { log += "async"; gate.await(); log += "resumed" }
        bound(7, EventProcessor(CoroutineScope(job + Dispatchers.Unconfined)) { log += it })
            .invoke(listOf(DirectEvent(1), async, object : ProcessorEvent {}, DirectEvent(2)))
        assertEquals(listOf(1, "async", 2), log)
        assertEquals(1, job.children.count())
        gate.complete(Unit)
        assertEquals("resumed", log.last())
    }

    @Test fun logger() {
        // Variant 9 gets null to check that it is logged as the text "null". Variant 8 logs at
        // INFO, and variants 9 to 11 log at ERROR.
        for (v in listOf(8, 9, 10, 11)) ReferenceDispatcher(v).invoke(if (v == 9) null else "m$v")
        val logs = ShadowLog.getLogsForTag("AppLogger")
        assertEquals(listOf("m8", "null", "m10", "m11"), logs.map { it.msg })
        assertEquals(listOf(Log.INFO, Log.ERROR, Log.ERROR, Log.ERROR), logs.map { it.type })
    }

    @Test fun errorHandler() {
        val seen = mutableListOf<Throwable>()
        val e = RuntimeException()
        ReferenceDispatcher(ErrorHandler { seen += it }).invoke(e)
        assertEquals(listOf(e), seen)
    }

    @Test fun labels() {
        // Each of these variants parses a label map, giving empty strings for missing keys.
        for (v in listOf(1, 2, 5, 17, 24, 26, 28)) {
            val l = ReferenceDispatcher(v).invoke(mapOf("label" to "custom", "customLabel" to "Gym")) as Label
            val d = ReferenceDispatcher(v).invoke(emptyMap<String, Any?>()) as Label
            assertEquals(listOf("custom", "Gym", "", ""), listOf(l.label, l.customLabel, d.label, d.customLabel))
        }
    }

    @Test fun propertyMetadata() {
        // Each of these variants parses a metadata map, giving a null id and false for missing
        // keys.
        for (v in listOf(0, 3, 6, 15, 16, 18, 19, 25, 27, 42)) {
            val m = ReferenceDispatcher(v).invoke(mutableMapOf("dataId" to "7", "readOnly" to true)) as PropertyMetadata
            val d = ReferenceDispatcher(v).invoke(mutableMapOf<String, Any?>()) as PropertyMetadata
            assertEquals(listOf("7", true, null, false), listOf(m.dataId, m.readOnly, d.dataId, d.readOnly))
        }
    }

    @Test fun recorder() {
        // Its pause throws IllegalStateException, so RecordingEngine.pause returns false and the
        // state has to stay RECORD.
        val failing = object : MediaRecorder() { override fun pause() = throw IllegalStateException() }
        val p = PauseEvent.INSTANCE
        val r = ResumeEvent.INSTANCE
        // Starts every session in RECORD, feeds the events through variant 21, and returns the
        // invoke results paired with the final state.
        fun run(s: PauseSupport, vararg events: LifecycleEvent, rec: MediaRecorder = MediaRecorder()): Any {
            val rc = Recorder(RecordingSession(RecordingConfig(s), RecordingEngine(rec), RECORD))
            return events.map { bound(21, rc).invoke(it) } to rc.session!!.state
        }
        assertEquals(listOf(Unit) to PAUSE, run(PAUSE_RESUME, p))
        assertEquals(listOf(Unit, Unit) to RECORD, run(PAUSE_RESUME, p, r))
        // PAUSE_ONLY allows a pause but ignores the resume, and NONE ignores the pause.
        assertEquals(listOf(Unit, Unit) to PAUSE, run(PAUSE_ONLY, p, r))
        assertEquals(listOf(Unit) to RECORD, run(NONE, p))
        assertEquals(listOf(Unit) to RECORD, run(PAUSE_RESUME, p, rec = failing))
        // An unrecognised LifecycleEvent returns null and writes exactly one "No when branch
        // matched" warning.
        assertEquals(listOf(null) to RECORD, run(PAUSE_RESUME, LifecycleEvent()))
        assertEquals(1, ShadowLog.getLogsForTag("Diagnostics").size)
        // A recorder with no session returns Unit without throwing.
        assertEquals(Unit, bound(21, Recorder(null)).invoke(p))
    }

    @Test fun barcodeScanner() {
        val options = BarcodeScannerOptions()
        // The returned scanner keeps the options it was given, including null.
        assertNull((ReferenceDispatcher(13).invoke(null) as BarcodeScanner).options)
        assertSame(options, (ReferenceDispatcher(13).invoke(options) as BarcodeScanner).options)
    }

    // Expected outcome: the first KeyedAction and the PriorityAction are removed, and the earlier
    // key-2 action gives way to the later one. Of the ScopedActions only the last stays, and the
    // sessions of the others are released. The dropped callbacks are chained: completing b also
    // completes cb[0], and completing k2 also completes cb[2].
    @Test fun actionQueue() {
        val cb = List(5) { ActionCallback() }
        val s = List(3) { ScopedAction(ActionSession(if (it == 0) 9 else 5), emptyList()) }
        val b = BarrierAction(cb[1]); val p = PriorityAction()
        val k2 = KeyedAction(2, cb[3])
        val actions = mutableListOf(KeyedAction(1, cb[0]), s[0], b, p, KeyedAction(2, cb[2]), s[1], k2, s[2])
        bound(20, null).invoke(actions)
        assertEquals(listOf(b, k2, s[2]), actions)
        assertEquals(listOf(true, true, false), s.map { it.session.released })
        b.callback.complete("b")
        k2.callback.complete("k")
        assertEquals(listOf("b", "b", "k", "k", null), cb.map { it.value })
        // This list has one KeyedAction and ScopedActions that list dependencies and have distinct
        // sessions, and it comes out unchanged.
        val kept = mutableListOf(BarrierAction(cb[4]), KeyedAction(3, cb[4]),
            ScopedAction(ActionSession(7), listOf(ActionKey(1))), ScopedAction(ActionSession(8), listOf(ActionKey(2))))
        bound(20, null).invoke(kept)
        assertEquals(4, kept.size)
    }

    @Test fun resultForwarder() {
        val seen = mutableListOf<Any?>()
        bound(23, ResultForwarder { seen += it }).invoke(5)
        assertEquals(listOf(5), seen)
    }

    @Test fun viewCommand() {
        val seen = mutableListOf<Any?>()
        val c = ViewCommand()
        bound(14, ViewCommandSink { seen += it }).invoke(c)
        assertEquals(listOf(c), seen)
    }

    @Test fun transientCodecException() {
        // CodecException's (int, int, String) constructor is not public, so it is opened by
        // reflection.
        val ctor = MediaCodec.CodecException::class.java.getDeclaredConstructor(Int::class.java, Int::class.java, String::class.java)
        ctor.isAccessible = true
        fun codec(code: Int, action: Int) = ReferenceDispatcher(4).invoke(ctor.newInstance(code, action, "x"))
        // Per these results, action codes 1 and 2 count as transient. Error codes 1100 and 1101
        // with action 0 do too. Code 5 with action 0 does not.
        assertEquals(listOf(true, true, true, true, false), listOf(codec(0, 2), codec(0, 1), codec(1100, 0), codec(1101, 0), codec(5, 0)))
        // An exception that is not a CodecException is never transient.
        assertEquals(false, ReferenceDispatcher(4).invoke(IllegalStateException()))
    }
}
