/*
 * Drives static helpers and differently constructed VideoCompositionBuilder instances through
 * event batching, topic-queue loading from shared preferences, failure extraction from futures,
 * settings merging, token fetching and a per-key value store. Robolectric's package manager
 * supplies the manifest metadata flag and the installed version of the services host package that
 * the token and flag tests read. Token tests go through MessagingServiceStandIn, whose answer is
 * the sender, then sorted key=value pairs of the other request fields joined by &.
 */
package unnamed

import android.content.pm.PackageInfo
import android.os.Bundle
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.SettableFuture
import java.io.IOException
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VideoCompositionMessagingTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Manifest metadata key read as a boolean; a missing bundle counts as unset.
     */
    private val key = "firebase_messaging_installation_id_enabled"

    /**
     * Null clears the whole metadata bundle rather than storing a false value.
     */
    private fun setFlag(value: Boolean?) {
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).applicationInfo!!.metaData =
            if (value == null) null else Bundle().apply { putBoolean(key, value) }
    }

    /**
     * Installs the services host package at the given version so version checks can be moved
     * across a threshold.
     */
    private fun setServicesVersion(version: Long) =
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = "services.host"; longVersionCode = version })

    @Test
    fun drainFailAndOffer() {
        val channel = EventChannel()
        val flushed = mutableListOf<List<Any?>>()
        val seen = mutableListOf<Any?>()
        val e = List(5) { PendingEvent(it) }
        lateinit var vc: VideoCompositionBuilder
        // Each call takes one event; the second call queues e3 and e4 mid-drain, and the third
        // queues nothing more after e4 and then fails.
        val handler = BatchHandler { buffer ->
            seen.add(buffer.removeFirst())
            if (seen.size == 2) { vc.offer(e[2]); vc.offer(e[3]) }
            if (seen.size == 3) { vc.offer(e[4]); throw IOException("boom") }
        }
        vc = VideoCompositionBuilder({ l: MutableList<Any?> -> flushed.add(l) }, handler, null, channel, ArrayDeque<Any?>())
        assertTrue(vc.offer(e[0]) && vc.offer(e[1]))
        val thrown = runCatching { runBlocking { VideoCompositionBuilder.drainAndDispatch(vc) } }.exceptionOrNull()
        assertEquals("boom", thrown?.message)
        assertEquals(e.take(3), seen)
        // After the failure the events still buffered, e3 and e4, go to the flush callback in one
        // list.
        assertEquals(listOf(listOf(e[3], e[4])), flushed)
        // Once draining has failed, offer refuses new events.
        assertFalse(vc.offer(PendingEvent(9)))
        vc.failAll(IOException("again"))
        // failAll after a failure flushes nothing further, so the count stays at 1.
        assertEquals(1, flushed.size)
    }

    @Test
    fun loadTopicQueue() {
        val prefs = context.getSharedPreferences("topics", 0)
        fun load(stored: String) = run {
            prefs.edit().putString("topic_operation_queue", stored).commit()
            (VideoCompositionBuilder.loadTopicQueue(prefs, ScheduledThreadPoolExecutor(1)).lineDialogues as java.util.ArrayDeque<*>).toList()
        }
        // Entries are comma-separated and empty ones are dropped.
        assertEquals(listOf("a", "b", "c"), load("a,b,,c,"))
        assertEquals(emptyList<Any>(), load(""))
        // A stored value without a comma loads no entries.
        assertEquals(emptyList<Any>(), load("single"))
    }

    @Test
    fun extractException() {
        val failure = IOException("x")
        // A failed future yields its own exception, not a wrapper.
        assertSame(failure, VideoCompositionBuilder.extractException(TaskHandle(Futures.immediateFailedFuture<Any>(failure))))
        // A successful future and one that never completes both yield an ExecutionException whose
        // cause reads "Unexpected Error".
        for (task in listOf(TaskHandle(Futures.immediateFuture("ok")), TaskHandle(SettableFuture.create<Any>()))) {
            val e = VideoCompositionBuilder.extractException(task)
            assertTrue(e is ExecutionException)
            assertEquals("Unexpected Error", e!!.cause!!.message)
        }
    }

    @Test
    fun updateConfig() {
        val base = SettingsSnapshot("p", "s", 1, 0)
        val heard = mutableListOf<SettingsSnapshot>()
        val dispatcher = ListenerDispatcher(Executor { it.run() }, listOf { s: SettingsSnapshot -> heard.add(s) })
        // The AtomicInteger and the base snapshot passed twice are the builder's state for the
        // updates below.
        val vc = VideoCompositionBuilder(null, dispatcher, base, AtomicInteger(2), base)
        vc.updateConfig(SettingsSnapshot("p2", "s", 1, 0))
        // Changing only the first field notifies no listener.
        assertTrue(heard.isEmpty())
        vc.updateConfig(SettingsSnapshot("p", "s", 3, 0))
        val merged = SettingsSnapshot("p2", "s", 3, 0)
        // The next update keeps p2 from the earlier one and takes 3 from the new snapshot, and
        // only this merged value is heard and stored.
        assertEquals(listOf(merged), heard)
        assertEquals(merged, vc.lines)
        // Sending the base snapshot back is rejected with IllegalStateException.
        assertThrows(IllegalStateException::class.java) { vc.updateConfig(base) }
    }

    @Test
    fun fetchTokenTask() {
        val app = AppContextHolder(context, "1234")
        // The installation id is fetched once and must match what the token embeds.
        val id = InstallationsClient(app).getId().future.get()
        fun token(flag: Boolean?, version: Long): Any? {
            setFlag(flag)
            setServicesVersion(version)
            val vc = VideoCompositionBuilder(null, app, InstallationsClient(app), ComponentBundle(app), GmsVersionInfo(context, "services.host"))
            return vc.fetchTokenTask().future.get(5, TimeUnit.SECONDS)
        }
        // Version 261200000 or above with the flag on adds installationId; sorting puts it before
        // installationIdEnabled.
        assertEquals("1234:installationId=$id&installationIdEnabled=true", token(true, 261200000))
        // One version below the threshold leaves the id out while still reporting the flag.
        assertEquals("1234:installationIdEnabled=true", token(true, 261199999))
        // With no metadata the flag reads false, and the id is left out even at the threshold
        // version.
        assertEquals("1234:installationIdEnabled=false", token(null, 261200000))
    }

    @Test
    fun isInstallationIdEnabled() {
        val vc = VideoCompositionBuilder(null, AppContextHolder(context, "1"), null, null, null)
        // Only an explicit true enables it; false and a missing bundle both give false.
        for ((flag, expected) in listOf(true to true, false to false, null to false)) {
            setFlag(flag)
            assertEquals(expected, vc.isInstallationIdEnabled())
        }
    }

    @Test
    fun putValue() {
        val initial = mapOf("k" to 1)
        val vc = VideoCompositionBuilder(initial)
        // source is the builder's own map: writing to it leaves initial unchanged.
        val map = vc.source as Map<*, *>
        val flow = ValueFlow(null)
        val live = ValueFlow(null)
        (vc.lines as LinkedHashMap<Any?, Any?>)["k"] = flow
        (vc.lineDialogues as LinkedHashMap<Any?, Any?>)["k"] = live
        val mapAtEmit = mutableListOf<Any?>()
        // Unconfined runs the collector inside the emission, so it records what the map holds at
        // the moment the flow changes.
        val job = CoroutineScope(Dispatchers.Unconfined).launch { flow.state.collect { if (it != null) mapAtEmit.add(map["k"]) } }
        vc.putValue(2, "k")
        job.cancel()
        // The map already held 2 when the flow emitted, so putValue updates the map before the
        // flows.
        assertEquals(listOf(2), mapAtEmit)
        assertEquals(2, flow.state.value)
        assertEquals(2, live.state.value)
        assertEquals(mapOf("k" to 1), initial)
    }
}
