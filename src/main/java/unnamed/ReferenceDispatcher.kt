/*
 * Adapts many one-argument callables to a single Kotlin function type and picks the behaviour by
 * an integer variant fixed at construction. Each instance is also a FunctionReferenceImpl, so it
 * carries an arity, a bound receiver, an owning class, a name and a JVM signature. The companion
 * helpers derive this metadata from the variant for the parser, logger, codec-check and
 * scanner-factory cases. invoke then switches on the variant. Most variants turn a JSON-like map
 * into a label or a property metadata object; others log, classify codec errors, build barcode
 * scanners, forward the argument to the bound receiver, or reorder and prune a mutable action
 * queue in place.
 */
package unnamed

import android.media.MediaCodec
import android.util.Log
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

class ReferenceDispatcher : FunctionReferenceImpl, (Any?) -> Any? {
    /**
     * Chooses the branch in invoke and never changes after construction; invoke reads only this,
     * not the name or signature passed to the superclass.
     */
    val variant: Int

    /**
     * Builds a reference with arity 1 and flags 0 whose receiver, owner, name and signature all
     * come from the companion helpers; any variant those helpers do not list gets the
     * property-metadata parser's metadata.
     */
    constructor(variant: Int) : super(
        1,
        boundReceiverFor(variant),
        ownerFor(variant),
        nameFor(variant),
        signatureFor(variant),
        0
    ) {
        this.variant = variant
    }

    /**
     * Lets the caller supply every piece of reference metadata directly. Because invoke branches
     * only on variant, the receiver given here must have the type that variant's branch casts to,
     * such as the task runner for 22 or the result forwarder for 23.
     */
    constructor(
        arity: Int,
        receiver: Any?,
        owner: Class<*>,
        name: String,
        signature: String,
        flags: Int,
        variant: Int
    ) : super(arity, receiver, owner, name, signature, flags) {
        this.variant = variant
    }

    /**
     * Binds an ErrorHandler's invoke as a Throwable-to-Unit reference and fixes the variant at 12,
     * the branch that casts the receiver back to ErrorHandler and passes the throwable to it.
     */
    constructor(handler: ErrorHandler) : super(
        1,
        handler,
        ErrorHandler::class.java,
        "invoke",
        "invoke(Ljava/lang/Throwable;)V",
        0
    ) {
        this.variant = 12
    }

    /**
     * Casts p1 to the type the chosen variant expects, so an argument of the wrong type fails with
     * ClassCastException. Branches that only perform an effect return Unit; the parsing,
     * codec-check and scanner branches return their result.
     */
    override fun invoke(p1: Any?): Any? {
        return when (variant) {
            22 -> {
                // Hands the block to the bound task runner instead of running it here.
                val block = p1 as () -> Unit
                (receiver as TaskRunner).execute(block)
                Unit
            }
            7 -> {
                // Processes events in list order: direct events are handled synchronously, each
                // async event gets its own coroutine in the processor's scope, and any other event
                // type is skipped. UNDISPATCHED runs each coroutine on the calling thread up to
                // its first suspension, so async events begin in list order.
                val events = p1 as List<ProcessorEvent>
                val processor = receiver as EventProcessor
                for (event in events) {
                    if (event is DirectEvent) {
                        processor.handle(event.payload)
                    } else if (event is AsyncEvent) {
                        processor.scope.launch(start = CoroutineStart.UNDISPATCHED, block = SuspendBlock(event, null, 8))
                    }
                }
                Unit
            }
            10 -> {
                AppLogger.error(p1)
                Unit
            }
            18 -> {
                val map = p1 as Map<String, Any?>
                PropertyMetadataParser.fromJson(map)
            }
            12 -> {
                val error = p1 as Throwable
                (receiver as ErrorHandler).invoke(error)
                Unit
            }
            27 -> {
                val map = p1 as Map<String, Any?>
                PropertyMetadataParser.fromJson(map)
            }
            0 -> {
                val map = p1 as Map<String, Any?>
                PropertyMetadataParser.fromJson(map)
            }
            24 -> {
                val map = p1 as Map<String, Any?>
                LabelParser.fromJson(map)
            }
            5 -> {
                val map = p1 as Map<String, Any?>
                LabelParser.fromJson(map)
            }
            19 -> {
                val map = p1 as Map<String, Any?>
                PropertyMetadataParser.fromJson(map)
            }
            21 -> {
                // Turns a pause or resume lifecycle event into recording commands for the active
                // session; with no session, nothing happens.
                val event = p1 as LifecycleEvent
                val recorder = receiver as Recorder
                val session = recorder.session
                if (session != null) {
                    val pauseSupport = session.config.pauseSupport
                    // Pause is issued when the session supports any pause mode, but resume only
                    // when it supports PAUSE_RESUME, so a session with pause-only support is
                    // paused and never resumed from here.
                    val commands = if (event == PauseEvent.INSTANCE) {
                        if (pauseSupport != PauseSupport.NONE) {
                            listOf(RecordingCommand.Pause)
                        } else {
                            emptyList()
                        }
                    } else {
                        // Any event other than pause or resume is reported as unmatched and makes
                        // this call return null instead of Unit.
                        if (event != ResumeEvent.INSTANCE) {
                            Diagnostics.noWhenBranchMatched()
                            return null
                        }
                        if (pauseSupport == PauseSupport.PAUSE_RESUME) {
                            listOf(RecordingCommand.Resume)
                        } else {
                            emptyList()
                        }
                    }
                    for (command in commands) {
                        when (command) {
                            RecordingCommand.Pause -> {
                                // The state moves to PAUSE only when the session is recording and
                                // the engine reports that the pause took effect; otherwise the
                                // state is left alone.
                                if (session.state == RecordingState.RECORD && session.engine.pause()) {
                                    recorder.updateState(session, RecordingState.PAUSE)
                                }
                            }
                            RecordingCommand.Resume -> recorder.resume()
                        }
                    }
                }
                Unit
            }
            13 -> {
                // A null options argument selects the client with default options.
                val options = p1 as BarcodeScannerOptions?
                if (options == null) {
                    BarcodeScanning.getClient()
                } else {
                    BarcodeScanning.getClient(options)
                }
            }
            17 -> {
                val map = p1 as Map<String, Any?>
                LabelParser.fromJson(map)
            }
            25 -> {
                val map = p1 as Map<String, Any?>
                PropertyMetadataParser.fromJson(map)
            }
            20 -> {
                val actions = p1 as MutableList<QueuedAction>
                // Priority actions move to the front, keeping their relative order
                val priority = ArrayList<QueuedAction>()
                for (action in actions) {
                    if (action is PriorityAction) {
                        priority.add(action)
                    }
                }
                actions.removeAll(priority)
                // For [X, P1, Y, P2], the priority list is [P1, P2] and removal leaves [X, Y].
                // Inserting P2 and then P1 at index 0 gives [P1, P2, X, Y].
                for (action in priority.reversed()) {
                    actions.add(0, action)
                }
                // Everything queued before the last barrier is dropped and reported to it
                val barrierIndex = actions.indexOfLast { it is BarrierAction }
                // An index of 0 means the barrier is already first and -1 means there is none;
                // both skip dropping. For [A, B, Barrier, C], the index is 2, so A and B are
                // removed from the front, leaving [Barrier, C].
                if (barrierIndex > 0) {
                    val barrier = actions[barrierIndex] as BarrierAction
                    repeat(barrierIndex) {
                        val dropped = actions.removeAt(0)
                        // Earlier barriers are dropped like any other action, and their callbacks
                        // are also handed to the surviving barrier.
                        val callback = when (dropped) {
                            is KeyedAction -> dropped.callback
                            is BarrierAction -> dropped.callback
                            else -> null
                        }
                        if (callback != null) {
                            barrier.callback.resolve(ActionLambda(14, callback))
                        }
                        if (dropped is ScopedAction) {
                            // Dropped scoped actions also release their session, passing null.
                            dropped.session.release(null)
                        }
                    }
                }
                // Actions superseded by a later one are pruned
                val pruned = LinkedHashSet<Int>()
                // Indices are only collected during this scan and removed afterwards, so the
                // later-index lookups stay valid while the list is walked. Each action is checked
                // only against the actions after it, and the first match becomes its pruner.
                for ((index, action) in actions.withIndex()) {
                    var prunerIndex: Int? = null
                    if (action is ScopedAction) {
                        val id = action.session.id
                        // The scope is the action's dependencies plus a key for its own session
                        // id; a later keyed action supersedes it when that action's key is in this
                        // set.
                        val scope = (action.dependencies + ActionKey(id)).toSet()
                        for (later in index + 1 until actions.size) {
                            val other = actions[later]
                            val supersedes = if (other is KeyedAction) {
                                scope.contains(ActionKey(other.key))
                            } else if (other is ScopedAction) {
                                val otherId = other.session.id
                                val otherScope = (other.dependencies + ActionKey(otherId)).toSet()
                                // A later scoped action supersedes this one when it has the same
                                // session id or shares a dependency with it.
                                id == otherId || scope.any { it in otherScope }
                            } else {
                                false
                            }
                            if (supersedes) {
                                prunerIndex = later
                                break
                            }
                        }
                    } else if (action is KeyedAction) {
                        // A keyed action is superseded only by a later keyed action with an equal
                        // key; scoped actions never prune keyed ones.
                        for (later in index + 1 until actions.size) {
                            val other = actions[later]
                            if (other is KeyedAction && other.key == action.key) {
                                prunerIndex = later
                                break
                            }
                        }
                    }
                    if (prunerIndex != null) {
                        val pruner = actions[prunerIndex]
                        Log.d("CXCP", "$action is pruned by $pruner")
                        pruned.add(index)
                        // Only a keyed action pruned by another keyed action is reported, by
                        // resolving the pruner's callback with an ActionLambda built from 15 and
                        // the pruned action.
                        if (action is KeyedAction && pruner is KeyedAction) {
                            pruner.callback.resolve(ActionLambda(15, action))
                        }
                    }
                }
                val removed = ArrayList<QueuedAction>()
                for (index in pruned.sorted()) {
                    // Sorted ascending indices shift down by one for each earlier removal; for
                    // pruned {1, 3}, this removes index 1 and then index 3 - 1 = 2.
                    removed.add(actions.removeAt(index - removed.size))
                }
                // Sessions are released only after every removal and only for scoped actions;
                // removed keyed actions get no release.
                for (action in removed) {
                    if (action is ScopedAction) {
                        action.session.release(null)
                    }
                }
                Unit
            }
            16 -> {
                val map = p1 as MutableMap<String, Any?>
                PropertyMetadataParser.fromJson(map)
            }
            6 -> {
                val map = p1 as Map<String, Any?>
                PropertyMetadataParser.fromJson(map)
            }
            11 -> {
                AppLogger.error(p1)
                Unit
            }
            3 -> {
                val map = p1 as Map<String, Any?>
                PropertyMetadataParser.fromJson(map)
            }
            23 -> {
                (receiver as ResultForwarder).success(p1)
                Unit
            }
            15 -> {
                val map = p1 as Map<String, Any?>
                PropertyMetadataParser.fromJson(map)
            }
            2 -> {
                val map = p1 as Map<String, Any?>
                LabelParser.fromJson(map)
            }
            28 -> {
                val map = p1 as Map<String, Any?>
                LabelParser.fromJson(map)
            }
            1 -> {
                val map = p1 as Map<String, Any?>
                LabelParser.fromJson(map)
            }
            14 -> {
                val command = p1 as ViewCommand
                (receiver as ViewCommandSink).accept(command)
                Unit
            }
            8 -> {
                AppLogger.info(p1)
                Unit
            }
            26 -> {
                val map = p1 as Map<String, Any?>
                LabelParser.fromJson(map)
            }
            4 -> {
                val error = p1 as Throwable
                // Returns true only for a MediaCodec.CodecException that is transient or
                // recoverable, or that has the insufficient-resource or reclaimed error code; any
                // other throwable yields false.
                error is MediaCodec.CodecException && (error.isTransient || error.isRecoverable ||
                    error.errorCode == MediaCodec.CodecException.ERROR_INSUFFICIENT_RESOURCE ||
                    error.errorCode == MediaCodec.CodecException.ERROR_RECLAIMED)
            }
            9 -> {
                AppLogger.error(p1)
                Unit
            }
            else -> {
                // Variants without their own branch parse with PropertyMetadataParser, which matches
                // the default metadata chosen in the companion helpers.
                val map = p1 as Map<String, Any?>
                PropertyMetadataParser.fromJson(map)
            }
        }
    }

    /**
     * Maps each variant to the reference metadata passed to FunctionReferenceImpl. The four
     * helpers must group variants identically, and the label group 1, 2, 5, 17, 24, 26, 28 must
     * match the LabelParser branches in invoke.
     */
    companion object {
        private const val LABEL_SIGNATURE =
            "fromJson(Ljava/util/Map;)Lco/quis/flutter_contacts/crud/models/labels/Label;"
        private const val METADATA_SIGNATURE =
            "fromJson(Ljava/util/Map;)Lco/quis/flutter_contacts/crud/models/properties/PropertyMetadata;"

        /**
         * Only the label-parser, codec-check, logger and scanner variants get a specific receiver
         * here; every other variant gets the property-metadata parser.
         */
        private fun boundReceiverFor(variant: Int): Any? = when (variant) {
            1, 2, 5, 17, 24, 26, 28 -> LabelJson.parser
            4 -> CodecErrorChecker.INSTANCE
            8, 9, 10, 11 -> AppLogger.INSTANCE
            13 -> ScannerController.scannerFactory
            else -> PropertyMetadataJson.parser
        }

        private fun ownerFor(variant: Int): Class<*> = when (variant) {
            1, 2, 5, 17, 24, 26, 28 -> LabelParser::class.java
            4 -> CodecErrorChecker::class.java
            8, 9, 10, 11 -> AppLogger::class.java
            13 -> BarcodeScannerFactory::class.java
            else -> PropertyMetadataParser::class.java
        }

        /**
         * Both parser groups share the name fromJson, so only the owner and signature tell label
         * references and metadata references apart.
         */
        private fun nameFor(variant: Int): String = when (variant) {
            4 -> "isTransientCodecException"
            8 -> "info"
            9, 10, 11 -> "error"
            13 -> "defaultBarcodeScannerFactory"
            else -> "fromJson"
        }

        private fun signatureFor(variant: Int): String = when (variant) {
            1, 2, 5, 17, 24, 26, 28 -> LABEL_SIGNATURE
            4 -> "isTransientCodecException(Ljava/lang/Throwable;)Z"
            8 -> "info(Ljava/lang/Object;)V"
            9, 10, 11 -> "error(Ljava/lang/Object;)V"
            13 -> "defaultBarcodeScannerFactory(Lcom/google/mlkit/vision/barcode/BarcodeScannerOptions;)Lcom/google/mlkit/vision/barcode/BarcodeScanner;"
            else -> METADATA_SIGNATURE
        }
    }
}
