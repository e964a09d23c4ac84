package unnamed

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import java.io.IOException
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.ThreadFactory
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow

/** Marks a failed channel operation (empty, full or closed); cause is the close cause, if any. */
class FailedResult(@JvmField val cause: Throwable?)

class PendingEvent(@JvmField val payload: Any?)

/** Gets the whole buffer and removes from it what it consumes. */
fun interface BatchHandler {
    fun invoke(buffer: ArrayDeque<Any?>)
}

object ChannelResults {
    fun verify(value: Any?) {
        if (value is FailedResult) throw value.cause ?: IllegalStateException("Failed channel result")
    }
}

class EventChannel(capacity: Int = Channel.UNLIMITED) {
    private val channel = Channel<PendingEvent>(capacity)

    suspend fun receive(): Any? = channel.receive()

    fun tryReceive(): Any? = channel.tryReceive().let { if (it.isSuccess) it.getOrThrow() else FailedResult(it.exceptionOrNull()) }

    fun trySend(e: PendingEvent): Any? = channel.trySend(e).let { if (it.isSuccess) Unit else FailedResult(it.exceptionOrNull()) }

    /** Returns true only for the call that closed the channel; cancel also drops what is still queued. */
    fun closeWith(cancel: Boolean, cause: Throwable?): Boolean {
        val closed = channel.close(cause)
        if (cancel) channel.cancel()
        return closed
    }
}

/** A task over a Guava future; continuations get the finished task, failed or not. */
class TaskHandle(@JvmField val future: ListenableFuture<*>) {
    /** Null while running, when cancelled or on success. */
    fun exceptionOrNull(): Exception? =
        if (!future.isDone || future.isCancelled) null
        else try { Futures.getDone(future); null } catch (e: ExecutionException) { e.cause as? Exception ?: e }

    fun result(): Any? {
        exceptionOrNull()?.let { throw it }
        return Futures.getDone(future)
    }

    fun continueOn(executor: Executor, next: TokenContinuation): TaskHandle = chain(executor) { setFuture(next.then(this@TaskHandle).future) }

    fun continueWith(executor: Executor, handler: RpcResultHandler): TaskHandle = chain(executor) { set(handler.then(this@TaskHandle)) }

    private fun chain(executor: Executor, step: SettableFuture<Any?>.() -> Unit): TaskHandle {
        val out = SettableFuture.create<Any?>()
        future.addListener({ try { out.step() } catch (e: Exception) { out.setException(e) } }, executor)
        return TaskHandle(out)
    }
}

typealias PendingTask = TaskHandle

class AppContextHolder(@JvmField val context: Context, @JvmField val senderId: String) {
    @JvmField var active = true

    fun ensureActive() = check(active) { "App is no longer active" }
}

/** Reads the installed version of the services package named by the caller; -1 when it is missing. */
class GmsVersionInfo(private val context: Context, private val servicesPackage: String) {
    fun versionCode(): Int = try {
        context.packageManager.getPackageInfo(servicesPackage, 0).longVersionCode.toInt()
    } catch (e: PackageManager.NameNotFoundException) { -1 }

    companion object {
        @JvmStatic
        fun senderIdOf(app: AppContextHolder): String = app.senderId
    }
}

class NamedThreadFactory(private val name: String) : ThreadFactory {
    override fun newThread(r: Runnable) = Thread(r, name)
}

class InlineExecutor(kind: Int) : Executor {
    override fun execute(command: Runnable) = command.run()
}

class InstallationsClient(private val app: AppContextHolder, private val backend: MessagingServiceStandIn = MessagingServiceStandIn()) {
    fun getId(): TaskHandle = TaskHandle(Futures.immediateFuture(backend.installationId(app.context.packageName)))
}

/** Client of the platform messaging service; the camera role keeps its surfaces and consumers here too. */
class ComponentBundle(@JvmField val app: AppContextHolder? = null, private val service: MessagingServiceStandIn = MessagingServiceStandIn()) {
    @JvmField var surfaceSet: SurfaceSet? = null
    @JvmField var primaryConsumer: FrameConsumer? = null
    @JvmField var secondaryConsumer: FrameConsumer? = null

    /** Adds the sender and the flag to the request; the task ends in the service's response bundle. */
    fun sendRequest(senderId: String, request: Bundle, flag: Boolean): TaskHandle {
        request.putString("sender", senderId)
        request.putBoolean("installationIdEnabled", flag)
        return TaskHandle(Futures.immediateFuture(service.register(request)))
    }
}

/** Kind 1: the installation id becomes the request; kind 0: the response becomes the token. */
class TokenContinuation(private val owner: VideoCompositionBuilder, private val executor: Executor, private val kind: Int) {
    fun then(task: TaskHandle): TaskHandle {
        val rpc = owner.lineDialogues as ComponentBundle
        if (kind == 0) return task.continueWith(executor, RpcResultHandler(14, rpc))
        val request = Bundle()
        request.putString("installationId", task.result() as String)
        return rpc.sendRequest(GmsVersionInfo.senderIdOf(rpc.app as AppContextHolder), request, true)
    }
}

/** Turns a response bundle into its token, or fails with the error it carries. */
class RpcResultHandler(kind: Int, rpc: ComponentBundle) {
    fun then(task: TaskHandle): Any? {
        val response = task.result() as Bundle
        return response.getString("token") ?: throw IOException(response.getString("error"))
    }
}

object StateChecks {
    fun check(condition: Boolean) {
        if (!condition) throw IllegalStateException()
    }
}

data class SettingsSnapshot(val primaryValue: Any?, val secondaryValue: Any?, val mode: Int, val flags: Int) {
    fun buildUpon() = Builder(this)

    class Builder(base: SettingsSnapshot) {
        private var primary = base.primaryValue
        private var secondary = base.secondaryValue
        @JvmField var mode = base.mode
        @JvmField var flags = base.flags

        fun setPrimaryValue(value: Any?) = apply { primary = value }
        fun setSecondaryValue(value: Any?) = apply { secondary = value }
        fun build() = SettingsSnapshot(primary, secondary, mode, flags)
    }
}

class ListenerDispatcher(private val executor: Executor, @JvmField val listeners: List<(SettingsSnapshot) -> Unit>) {
    fun dispatch(task: Runnable) = executor.execute(task)
}

/** Makes the settings the owner's current ones, then tells the owner's dispatcher's listeners. */
class SettingsChangedTask(kind: Int, private val owner: VideoCompositionBuilder, private val settings: SettingsSnapshot) : Runnable {
    override fun run() {
        synchronized(owner) { owner.lines = settings }
        for (listener in (owner.timestamps as ListenerDispatcher).listeners) listener(settings)
    }
}

class StateSaver(kind: Int, @JvmField val owner: VideoCompositionBuilder)

open class FlowHolder(@JvmField val state: MutableStateFlow<Any?>)

class ValueFlow(initial: Any?) : FlowHolder(MutableStateFlow(initial)) {
    fun emitValue(value: Any?) {
        state.value = value
    }
}
