/*
 * Holds five untyped slots (source, timestamps, lines, lineDialogues, events) whose meaning
 * depends on which constructor or factory filled them, and each method casts them to the types it
 * needs, so calling a method on an instance set up for another role throws ClassCastException. In
 * the subtitle role, the first constructor precomputes sorted event times and getCues assembles
 * bitmap and text cues for a given time. Other roles drain an event channel in batches, load a
 * persisted topic queue, merge settings snapshots, choose a token fetch path, and hold observable
 * key-value state. Further roles validate surface and audio configs, build a media composition
 * with pre-rendered audio tracks, and wire camera surface processing. Within one role the slots
 * act as shared fields that its methods read and replace.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import android.util.Pair
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.Objects
import java.util.TreeMap
import java.util.TreeSet
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.atomic.AtomicInteger
import kotlin.collections.ArrayDeque
import kotlin.math.roundToLong

/**
 * CueTimeline supplies getCues and the event-time lookups, and InstanceProvider supplies get; both
 * interfaces read the same five slots.
 */
class VideoCompositionBuilder : CueTimeline, InstanceProvider {

    /**
     * Main input of a role: the SsaScript for cues, a mutable value map for state,
     * SharedPreferences for the topic queue, or an executor or context elsewhere.
     */
    @JvmField
    var source: Any? = null
    /**
     * In the subtitle role this is a LongArray of strictly increasing event times, built once by
     * the first constructor.
     */
    @JvmField
    var timestamps: Any? = null
    @JvmField
    var lines: Any? = null
    @JvmField
    var lineDialogues: Any? = null
    @JvmField
    var events: Any? = null

    /**
     * The styles map is wrapped read-only, while the placement and picture maps are kept by
     * reference, so later changes by the caller are visible to getCues.
     */
    constructor(ssaFile: SsaScript, styles: HashMap<*, *>, placements: HashMap<*, *>, embeddedPictures: HashMap<*, *>) {
        source = ssaFile
        lineDialogues = placements
        events = embeddedPictures
        lines = Collections.unmodifiableMap(styles)
        // The TreeSet both dedupes and sorts, so times {5000, 1000, 5000} become [1000, 5000]; the
        // ordered array is what the binary search in nextEventTimeIndex relies on.
        val timestampSet = TreeSet<Long>()
        ssaFile.collectEventTimes(timestampSet, false)
        val sorted = LongArray(timestampSet.size)
        var index = 0
        for (timestamp in timestampSet) {
            sorted[index] = timestamp
            index++
        }
        timestamps = sorted
    }

    /**
     * The map is copied, so putValue never changes the caller's map; lines and lineDialogues start
     * as empty per-key registries of FlowHolders, and events is a StateSaver bound to this
     * instance.
     */
    constructor(initialState: Map<*, *>) {
        source = initialState.toMutableMap()
        timestamps = LinkedHashMap<Any?, Any?>()
        lines = LinkedHashMap<Any?, Any?>()
        lineDialogues = LinkedHashMap<Any?, Any?>()
        events = StateSaver(1, this)
    }

    /**
     * Slots are filled in positional order, so each caller must pass values in the order the
     * target role's methods cast them.
     */
    constructor(first: Any?, second: Any?, third: Any?, fourth: Any?, fifth: Any?) {
        source = first
        timestamps = second
        lines = third
        lineDialogues = fourth
        events = fifth
    }

    /**
     * Leaves every slot null; loadTopicQueue fills them in right after construction.
     */
    constructor()

    /**
     * Gathers image events and text cue builders active at timeMs, applies overrides, and then
     * emits all bitmap cues first, followed by text cues in the TreeMap's key order.
     */
    override fun getCues(timeMs: Long): List<Any?> {
        val ssaFile = source as SsaScript
        val styles = lines as Map<*, *>
        val placements = lineDialogues as HashMap<Any?, Any?>
        val embeddedPictures = events as HashMap<Any?, Any?>

        val dialogues = ArrayList<Pair<*, *>>()
        // Each pair's first element keys the placement map and its second element keys the base64
        // picture map.
        ssaFile.collectImageEvents(timeMs, ssaFile.root, dialogues)

        // A TreeMap keeps text cue output in a stable key order on every call for the same time.
        val commandBlocks = TreeMap<Any?, Any?>()
        ssaFile.collectTextCues(timeMs, false, ssaFile.root, commandBlocks)

        ssaFile.applyOverrides(timeMs, styles, placements, ssaFile.root, commandBlocks)

        val cues = ArrayList<Any?>()

        for (pair in dialogues) {
            // Image events with no entry in the picture map are dropped without a cue.
            val b64 = embeddedPictures[pair.second] as String?
            if (b64 != null) {
                val bitmap = Base64.decode(b64, Base64.DEFAULT).let { bytes -> BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }
                // The non-null assertion makes an image event that has no placement throw
                // NullPointerException and abort the whole call.
                val baseStyle = placements[pair.first] as CuePlacement?
                cues.add(SubtitleCue(
                    null,
                    null, null, bitmap,
                    baseStyle!!.line, 0, baseStyle.lineAnchor,
                    baseStyle.position, 0,
                    Int.MIN_VALUE,
                    -Float.MAX_VALUE, baseStyle.size, baseStyle.bitmapHeight,
                    false, Color.BLACK, baseStyle.verticalType,
                    0.0f, 0))
            }
        }

        for ((key, block) in commandBlocks) {
            // As with images, a text block whose key has no placement throws NullPointerException
            // here.
            val style = (placements[key] as CuePlacement?)!!
            val value = block as SubtitleCueBuilder
            val ssb = value.text

            // Hidden spans are cut out entirely, and each span's start and end are read at
            // deletion time, so earlier deletions in this loop are already reflected.
            val hiddenSpans = ssb.getSpans(0, ssb.length, HiddenTextSpan::class.java)
            for (hiddenSpan in hiddenSpans) {
                val spanStart = ssb.getSpanStart(hiddenSpan)
                val spanEnd = ssb.getSpanEnd(hiddenSpan)
                ssb.replace(spanStart, spanEnd, "")
            }

            // Collapse runs of spaces into a single space
            var i = 0
            // Keeps the first space of each run and deletes the rest; for "a   b", i=1 finds j=4,
            // so two extra spaces go and the text becomes "a b".
            while (i < ssb.length) {
                if (ssb[i] == ' ') {
                    var j = i + 1
                    while (j < ssb.length && ssb[j] == ' ') {
                        j++
                    }
                    // Counts only the spaces after the first one in the run, so a single space
                    // yields zero and nothing is deleted.
                    val extraSpaces = j - (i + 1)
                    if (extraSpaces > 0) {
                        ssb.delete(i, i + extraSpaces)
                    }
                }
                // After a deletion the character at i is the one kept space, so stepping past it
                // is correct.
                i++
            }

            // After collapsing there can be at most one leading space, so one delete is enough.
            if (ssb.length > 0 && ssb[0] == ' ') {
                ssb.delete(0, 1)
            }

            i = 0
            // Removes the space that starts each line, so "a\n b" becomes "a\nb"; since runs are
            // already collapsed, one removal per newline suffices.
            while (i < ssb.length - 1) {
                if (ssb[i] == '\n' && ssb[i + 1] == ' ') {
                    ssb.delete(i + 1, i + 2)
                }
                i++
            }

            // The trailing space is removed before the space-before-newline pass, which cleans up
            // line endings inside the text.
            if (ssb.length > 0 && ssb[ssb.length - 1] == ' ') {
                ssb.delete(ssb.length - 1, ssb.length)
            }

            i = 0
            // Turns "a \nb" into "a\nb"; the next character after a deletion is a newline, so
            // skipping it with i++ loses nothing.
            while (i < ssb.length - 1) {
                if (ssb[i] == ' ' && ssb[i + 1] == '\n') {
                    ssb.delete(i, i + 1)
                }
                i++
            }

            // Removes only one trailing newline; a text ending in two newlines keeps one.
            if (ssb.length > 0 && ssb[ssb.length - 1] == '\n') {
                ssb.delete(ssb.length - 1, ssb.length)
            }

            // Placement comes from the style map and overwrites whatever positioning the override
            // pass left on the builder.
            value.line = style.line
            value.lineType = style.lineType
            value.lineAnchor = style.lineAnchor
            value.position = style.position
            value.size = style.size
            value.textSize = style.textSize
            value.textSizeType = style.textSizeType
            value.verticalType = style.verticalType

            cues.add(value.build())
        }

        return cues
    }

    /**
     * Indexing is direct, so getEventTime throws for an index outside 0 until this count.
     */
    override fun getEventTimeCount(): Int {
        return (timestamps as LongArray).size
    }

    override fun getEventTime(index: Int): Long {
        return (timestamps as LongArray)[index]
    }

    /**
     * Returns the index that ArraySearch.binarySearchCeil gives for the time, or -1 when that
     * index falls past the last event, meaning no later event exists.
     */
    override fun nextEventTimeIndex(timeUs: Long): Int {
        val eventTimes = timestamps as LongArray
        val index = ArraySearch.binarySearchCeil(eventTimes, timeUs, false)
        if (index < eventTimes.size) {
            return index
        }
        return -1
    }

    companion object {
        @JvmField
        var sharedCounter: Int = 0

        // Receives events, then repeatedly hands the accumulated batch to the handler
        // until it stops consuming; any failure closes the channel and flushes leftovers.
        @JvmStatic
        suspend fun drainAndDispatch(owner: VideoCompositionBuilder) {
            // The channel lives in lineDialogues, the buffer in events and the handler in
            // timestamps. The call suspends on receive, pulls every ready item without suspending,
            // and hands the buffer to the handler, which is expected to remove what it consumes.
            // If the size is unchanged, nothing was consumed and the loop waits again. For
            // example, a buffer of 3 that the handler cuts to 1 triggers another pass, while a
            // buffer it leaves at 3 goes back to receive.
            val channel = owner.lineDialogues as EventChannel
            val buffer = owner.events as ArrayDeque<Any?>
            try {
                while (true) {
                    buffer.add(channel.receive())
                    while (!buffer.isEmpty()) {
                        var value = channel.tryReceive()
                        // A FailedResult from tryReceive ends the non-suspending pull, and each
                        // successful value is passed through ChannelResults.verify before it is
                        // buffered.
                        while (value !is FailedResult) {
                            ChannelResults.verify(value)
                            buffer.add(value)
                            value = channel.tryReceive()
                        }
                        val pending = buffer.size
                        val dispatch = owner.timestamps as BatchHandler
                        dispatch.invoke(buffer)
                        if (pending == buffer.size) {
                            break
                        }
                    }
                }
            } catch (e: Throwable) {
                // Any throwable, including cancellation, first closes the channel and flushes
                // leftovers through failAll, and is then rethrown so the caller still sees it.
                owner.failAll(e)
                throw e
            }
        }

        @JvmStatic
        fun loadTopicQueue(sharedPreferences: SharedPreferences, scheduledThreadPoolExecutor: ScheduledThreadPoolExecutor): VideoCompositionBuilder {
            val instance = VideoCompositionBuilder()
            instance.lineDialogues = java.util.ArrayDeque<String>()
            instance.source = sharedPreferences
            instance.timestamps = "topic_operation_queue"
            instance.lines = ","
            instance.events = scheduledThreadPoolExecutor
            val queue = instance.lineDialogues as java.util.ArrayDeque<String>
            // Loading happens under the deque's own lock, and it is cleared first, so anyone else
            // locking it sees either nothing or the complete stored queue.
            synchronized(queue) {
                queue.clear()
                val storedQueueStr = (instance.source as SharedPreferences).getString(instance.timestamps as String, "")
                val separator = instance.lines as String
                if (TextUtils.isEmpty(storedQueueStr) || !storedQueueStr!!.contains(separator)) {
                    return instance
                }
                val queueValues = storedQueueStr.split(separator.toRegex()).toTypedArray()
                if (queueValues.isEmpty()) {
                    Log.e("FirebaseMessaging", "Corrupted queue. Please check the queue contents and item separator provided")
                }
                for (topicOperation in queueValues) {
                    if (!TextUtils.isEmpty(topicOperation)) {
                        queue.add(topicOperation)
                    }
                }
            }
            return instance
        }

        @JvmStatic
        fun extractException(task: PendingTask): Exception? {
            if (task.exceptionOrNull() != null) {
                return task.exceptionOrNull()
            }
            return ExecutionException(RuntimeException("Unexpected Error"))
        }
    }

    @Synchronized
    fun updateConfig(update: SettingsSnapshot) {
        // The check fails when no update was outstanding, but the decrement has already happened
        // by then.
        StateChecks.check((this.lineDialogues as AtomicInteger).getAndDecrement() > 0)
        val builder = (this.events as SettingsSnapshot).buildUpon()

        if (!Objects.equals(update.primaryValue, (this.lines as SettingsSnapshot).primaryValue)) {
            builder.setPrimaryValue(update.primaryValue)
        }
        if (!Objects.equals(update.secondaryValue, (this.lines as SettingsSnapshot).secondaryValue)) {
            builder.setSecondaryValue(update.secondaryValue)
        }
        val mode = update.mode
        val base = this.lines as SettingsSnapshot
        if (mode != base.mode) {
            builder.mode = mode
        }
        val flags = update.flags
        if (flags != base.flags) {
            builder.flags = flags
        }

        val updatedSettings = builder.build()
        this.events = updatedSettings
        // The pending snapshot is stored before this test, so a call that does not dispatch still
        // carries its changes into the next update.
        if ((this.lineDialogues as AtomicInteger).get() == 0 && !(this.lines as SettingsSnapshot).equals(this.events as SettingsSnapshot)) {
            (this.timestamps as ListenerDispatcher).dispatch(SettingsChangedTask(9, this, updatedSettings))
        }
    }

    fun fetchTokenTask(): TaskHandle {
        val installationIdEnabled = isInstallationIdEnabled()
        // The installation-id path needs both the manifest flag and a version code at or above the
        // fixed threshold; otherwise it falls back to the direct request.
        return if (installationIdEnabled && (this.events as GmsVersionInfo).versionCode() >= 261200000) {
            // A new single-thread executor is created on every call, and both continuations run on
            // it one after the other.
            val ioExecutor = Executors.newSingleThreadExecutor(NamedThreadFactory("Firebase-Messaging-Network-Io"))
            (this.lines as InstallationsClient)
                .getId()
                .continueOn(ioExecutor, TokenContinuation(this, ioExecutor, 1))
                .continueOn(ioExecutor, TokenContinuation(this, ioExecutor, 0))
        } else {
            // The direct path sends an empty Bundle for the app's sender id and passes along the
            // flag that was read.
            val rpc = this.lineDialogues as ComponentBundle
            rpc.sendRequest(GmsVersionInfo.senderIdOf(rpc.app as AppContextHolder), Bundle(), installationIdEnabled)
                .continueWith(InlineExecutor(1), RpcResultHandler(14, rpc))
        }
    }

    /**
     * Reads a boolean manifest metadata entry; a missing package manager, a missing key or
     * NameNotFoundException all give false.
     */
    fun isInstallationIdEnabled(): Boolean {
        val app = this.timestamps as AppContextHolder
        app.ensureActive()
        val context: Context = app.context
        try {
            val pm = context.packageManager
            if (pm != null) {
                val info = pm.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                val bundle = info.metaData
                if (bundle != null && bundle.containsKey("firebase_messaging_installation_id_enabled")) {
                    return info.metaData.getBoolean("firebase_messaging_installation_id_enabled")
                }
            }
            return false
        } catch (e: PackageManager.NameNotFoundException) {
            return false
        }
    }

    /**
     * Closes the channel with the cause, and only when closeWith reports true does it pull the
     * remaining items into the buffer. The buffer may already hold items that drainAndDispatch
     * left unconsumed, and all of them go together to the function in source.
     */
    fun failAll(e: Throwable) {
        val collectedValues = this.events as ArrayDeque<Any?>
        val channel = this.lineDialogues as EventChannel
        if (channel.closeWith(false, e)) {
            var value = channel.tryReceive()
            while (value !is FailedResult) {
                ChannelResults.verify(value)
                collectedValues.add(value)
                value = channel.tryReceive()
            }
            if (!collectedValues.isEmpty()) {
                val dispatchFn = this.source as (MutableList<Any?>) -> Any?
                dispatchFn.invoke(collectedValues.toMutableList())
                collectedValues.clear()
            }
        }
    }

    /**
     * The map is updated before any flow emits, so a collector that reads the map back sees the
     * new value; a key with no registered holders only updates the map.
     */
    fun putValue(value: Any?, key: String) {
        (this.source as MutableMap<Any?, Any?>).put(key, value)
        val flowHolder = (this.lines as LinkedHashMap<Any?, Any?>)[key] as FlowHolder?
        if (flowHolder != null) {
            (flowHolder as ValueFlow).emitValue(value)
        }
        val liveHolder = (this.lineDialogues as LinkedHashMap<Any?, Any?>)[key] as FlowHolder?
        if (liveHolder != null) {
            (liveHolder as ValueFlow).emitValue(value)
        }
    }

    fun offer(event: PendingEvent): Boolean {
        // Does not suspend: it returns false when trySend reports failure, such as a full or
        // closed channel.
        return (this.lineDialogues as EventChannel).trySend(event) !is FailedResult
    }

    /**
     * Collects the name of every null slot so one message lists them all; for example, a null
     * surface and mirrorMode give "Missing required properties: surface mirrorMode", and the
     * method then returns null.
     */
    fun buildSurfaceConfig(): OutputConfig? {
        var missing = ""
        if (this.lines as ManagedSurface? == null) {
            missing += " surface"
        }
        if (this.lineDialogues as List<*>? == null) {
            missing += " sharedSurfaces"
        }
        if (this.source as Int? == null) {
            missing += " mirrorMode"
        }
        if (this.timestamps as Int? == null) {
            missing += " surfaceGroupId"
        }
        if (this.events as DynamicRangeSpec? == null) {
            missing += " dynamicRange"
        }
        return if (missing.isEmpty()) {
            OutputConfig(
                this.lines as ManagedSurface,
                this.lineDialogues as List<*>,
                this.source as Int, this.timestamps as Int, this.events as DynamicRangeSpec
            )
        } else {
            ErrorLog.fail("Missing required properties:$missing")
            null
        }
    }

    /**
     * All five slots must be non-null Ints or the casts throw. The config is built first, then
     * checked: -1 marks an unset source or format, and rates or channel count must be positive.
     * For example, a capture rate of 0 yields " captureSampleRate" and a null result.
     */
    fun buildAudioConfig(): AudioSettings? {
        var missing = ""
        if (missing.isEmpty()) {
            val config = AudioSettings(
                this.source as Int,
                this.timestamps as Int,
                this.lines as Int,
                this.lineDialogues as Int,
                this.events as Int
            )
            if (this.source as Int == -1) {
                missing += " audioSource"
            }
            if (this.timestamps as Int <= 0) {
                missing += " captureSampleRate"
            }
            if (this.lines as Int <= 0) {
                missing += " encodeSampleRate"
            }
            if (this.lineDialogues as Int <= 0) {
                missing += " channelCount"
            }
            if ((this.events as Int) == -1) {
                missing += " audioFormat"
            }
            return if (missing.isEmpty()) config else {
                ImageLog.fail("Required settings missing or non-positive:$missing")
                null
            }
        } else {
            ErrorLog.fail("Missing required properties:$missing")
            return null
        }
    }

    /**
     * Context comes from source, the render config from timestamps, video and audio effect lists
     * from lines and lineDialogues, and events collects temporary files. With no clips the method
     * returns null before anything is built.
     */
    fun createComposition(): MediaComposition? {
        val tempFiles = this.events as ArrayList<Any?>
        val context = this.source as Context
        val config = this.timestamps as RenderConfig
        val clips = config.videoClips
        val audioEnabled = config.audioEnabled
        val audioTracks = config.audioTracks
        if (clips.isEmpty()) {
            return null
        }
        RenderLog.debug("ProVideoEditor-Renderer", "Creating composition with " + clips.size + " video clips")
        RenderLog.debug("ProVideoEditor-Renderer", "Audio enabled: " + audioEnabled)
        RenderLog.debug("ProVideoEditor-Renderer", "Audio tracks: " + audioTracks.size)
        val rotationTurns = config.rotationTurns
        // Converts quarter turns to degrees as (4 - turns) * 90, so 1 turn gives 270 and a null or
        // 0 gives 360.
        val rotationDegrees = (4 - (rotationTurns ?: 0)) * 90.0f
        val noAudioTracks = audioTracks.isEmpty()
        val sequenceBuilder = CompositionSequenceBuilder(context, clips)
        val probe = sequenceBuilder.probe
        sequenceBuilder.videoEffects = this.lines as List<*>
        sequenceBuilder.audioEffects = this.lineDialogues as List<*>
        sequenceBuilder.rotationDegrees = rotationDegrees
        sequenceBuilder.flipHorizontal = config.flipHorizontal
        sequenceBuilder.flipVertical = config.flipVertical
        sequenceBuilder.scaleX = config.scaleX
        sequenceBuilder.scaleY = config.scaleY
        sequenceBuilder.outputFormat = config.outputFormat
        sequenceBuilder.outputWidth = config.outputWidth
        sequenceBuilder.outputHeight = config.outputHeight
        sequenceBuilder.cropRegion = CropRegion(config.cropLeft, config.cropTop, config.cropRight, config.cropBottom)
        // Every layer takes the global scale and background color together with its own geometry,
        // timing and z-order.
        sequenceBuilder.layers = (config.layers as Iterable<LayerSpec>).map { layer ->
            LayerItem(
                layer.content, config.scaleX, config.scaleY, config.backgroundColor,
                layer.offsetX, layer.offsetY, layer.width, layer.height, layer.rotation,
                layer.opacity, layer.startTime, layer.endTime, layer.scale, layer.zIndex
            )
        }
        sequenceBuilder.audioEnabled = audioEnabled
        sequenceBuilder.startTime = config.startTime
        sequenceBuilder.endTime = config.endTime
        sequenceBuilder.speed = config.playbackSpeed

        // Mixed channel counts across clips require the audio to be normalized
        var mixedChannelCounts = false
        // Probing runs only with audio on and at least two clips. For each clip it reads the
        // channel count of the first track whose mime starts with "audio/". A clip with no audio
        // track, or one whose probe throws, adds nothing to the list.
        if (audioEnabled && clips.size > 1) {
            val channelCounts = ArrayList<Int>()
            for (item in clips) {
                val path = (item as VideoClip).path
                val channels: Int? = try {
                    val extractor = MediaExtractors.open(probe.context, path)
                    try {
                        val trackCount = extractor.trackCount
                        var found: Int? = null
                        var trackIndex = 0
                        while (trackIndex < trackCount) {
                            val trackFormat = extractor.getTrackFormat(trackIndex)
                            val mime = trackFormat.getString("mime") ?: ""
                            if (mime.startsWith("audio/")) {
                                found = trackFormat.getInteger("channel-count")
                                RenderLog.debug("ProVideoEditor-Renderer", "File " + path + ": " + found + " audio channels")
                                break
                            }
                            trackIndex++
                        }
                        found
                    } finally {
                        extractor.release()
                    }
                } catch (e: Exception) {
                    RenderLog.error("ProVideoEditor-Renderer", "Failed to detect audio channels for " + path + ": " + e.message)
                    null
                }
                if (channels != null) {
                    channelCounts.add(channels)
                }
            }
            // Needs at least two distinct detected counts: [2, 1, 2] counts as mixed, while [2, 2]
            // or an empty list does not.
            mixedChannelCounts = !channelCounts.isEmpty() && channelCounts.toSet().size > 1
            if (mixedChannelCounts) {
                RenderLog.debug("ProVideoEditor-Renderer",
                    "Audio normalization needed - detected different channel counts: " + channelCounts)
            } else if (!channelCounts.isEmpty()) {
                RenderLog.debug("ProVideoEditor-Renderer",
                    "Audio normalization NOT needed - all videos have same channel count: "
                        + channelCounts.firstOrNull().toString())
            }
        }
        // Normalization is also forced whenever external audio tracks are present, even if all
        // clips share one channel count.
        sequenceBuilder.normalizeAudio = mixedChannelCounts || !noAudioTracks

        val videoSequence = sequenceBuilder.build()
        // The builder's temporary files go into the shared list, so its owner holds every file the
        // composition depends on.
        tempFiles.addAll(sequenceBuilder.tempFiles)
        val sequences = ArrayList<Any?>()
        sequences.add(videoSequence)
        RenderLog.debug("ProVideoEditor-Renderer", "Created video EditedMediaItemSequence with " + clips.size + " items")
        if (!noAudioTracks) {
            // The sum of the rendered clip lengths sets how long each audio track is pre-rendered.
            // Each clip's trimmed length is divided by the global speed times the clip speed, with
            // a missing or non-positive speed counting as 1. For example, trims of 1,000,000 and
            // 5,000,000 at clip speed 2 add 2,000,000.
            var totalDurationUs = 0L
            for (item in sequenceBuilder.effectiveClips(clips)) {
                val clip = item as VideoClip
                val trimEnd = clip.trimEnd
                val trimStart = clip.trimStart
                // With both trims set the length is end minus start, with only trimEnd it is
                // trimEnd, and otherwise it is the probed duration less any trimStart; the result
                // is clamped at 0.
                val clipDuration = (if (trimEnd != null && trimStart != null) trimEnd - trimStart
                    else if (trimEnd != null) trimEnd else probe.durationUs(clip.path) - (trimStart ?: 0L)).coerceAtLeast(0L)
                val clipSpeed = clip.speed
                val globalSpeed = sequenceBuilder.speed
                var speedFactor = 1.0
                val clipFactor = if (clipSpeed != null && clipSpeed > 0.0f) clipSpeed.toDouble() else 1.0
                if (globalSpeed != null && globalSpeed > 0.0f) {
                    speedFactor = globalSpeed.toDouble()
                }
                val combinedSpeed = speedFactor * clipFactor
                totalDurationUs += (clipDuration / combinedSpeed).roundToLong()
            }
            RenderLog.debug("ProVideoEditor-Renderer", "Total rendered video duration (after trim/speed): " + totalDurationUs / 1000L + " ms")
            var trackIndex = 0
            for (item in audioTracks) {
                val track = item as AudioTrackSpec
                val path = track.path
                val loop = track.loop
                val volume = track.volume
                RenderLog.debug("ProVideoEditor-Renderer",
                    "\ud83c\udfb5 Pre-rendering audio track " + trackIndex + ": path=" + path + ", volume=" + volume + ", loop="
                        + loop)
                // Every track is rendered to the same total length, with its start offset and
                // trims clamped to at least 0.
                val renderer = AudioPreRenderer(context, totalDurationUs, path)
                renderer.loop = loop
                renderer.startOffset = (track.startOffset ?: 0L).coerceAtLeast(0L)
                renderer.fadeIn = track.fadeIn
                renderer.fadeOut = track.fadeOut
                renderer.fadeCurve = track.fadeCurve
                renderer.trimStart = track.trimStart.coerceAtLeast(0L)
                renderer.trimEnd = track.trimEnd.coerceAtLeast(0L)
                renderer.volume = volume.coerceAtLeast(0.0f)
                val rendered = renderer.render()
                // A null result drops that track without adding a sequence, and the remaining
                // tracks are still processed.
                if (rendered != null) {
                    val file = rendered.file
                    sequences.add(rendered.sequence)
                    tempFiles.add(file)
                    RenderLog.debug("ProVideoEditor-Renderer",
                        "Audio track " + trackIndex + " pre-rendered to " + file.name + " (" + file.length() + " bytes)")
                }
                trackIndex++
            }
        }
        // The first sequence is always the video; each successfully pre-rendered audio track
        // follows in input order.
        val composition = MediaComposition(sequences).finish()
        RenderLog.debug("ProVideoEditor-Renderer", "Composition created successfully with " + sequences.size + " sequences")
        return composition
    }

    /**
     * With runImmediately, the batch in timestamps runs on the executor in source and
     * DispatchMonitor records it; otherwise a PendingFlushTask for the same state is posted to the
     * queue in lines.
     */
    fun flushPending() {
        if ((this.events as PendingState).runImmediately) {
            val executor = this.source as Executor
            val batch = this.timestamps as WorkBatch
            executor.execute(BatchRunnable(1, batch))
            DispatchMonitor.onDispatched()
        } else {
            val queue = this.lines as CommandQueue
            val state = this.events as PendingState
            queue.post(PendingFlushTask(state, 3), true)
        }
    }

    /**
     * Must run on the main thread, and the primary surface and primary consumer must be present or
     * requireNonNull throws. The primary and secondary surfaces are closed, and the extra surface
     * only when there is more than one output. Each close registers a main-thread
     * SurfaceReleaseTask on that surface's termination future, wrapped with
     * FutureUtils.nonCancelling, paired with its consumer or null.
     */
    fun releaseSurfaces() {
        Threads.checkMainThread()
        val bundle = this.lines as ComponentBundle
        val surfaces = Objects.requireNonNull(bundle.surfaceSet) as SurfaceSet
        val primaryConsumer = Objects.requireNonNull(bundle.primaryConsumer) as FrameConsumer
        val secondaryConsumer = bundle.secondaryConsumer as FrameConsumer?
        Objects.requireNonNull(surfaces.primarySurface).close()
        FutureUtils.nonCancelling(Objects.requireNonNull(surfaces.primarySurface).terminationFuture)
            .addListener(SurfaceReleaseTask(primaryConsumer, 0), ExecutorProvider.mainThread())
        val secondary = surfaces.secondarySurface
        if (secondary != null) {
            secondary.close()
            FutureUtils.nonCancelling(secondary.terminationFuture)
                .addListener(SurfaceReleaseTask(null, 1), ExecutorProvider.mainThread())
        }
        if (surfaces.outputs.size > 1) {
            val extra = surfaces.extraSurface
            if (extra != null) {
                extra.close()
                FutureUtils.nonCancelling(extra.terminationFuture)
                    .addListener(SurfaceReleaseTask(secondaryConsumer, 2), ExecutorProvider.mainThread())
            }
        }
    }

    /**
     * Each provider is resolved at call time, so every call builds a new ScheduledDispatcher from
     * fresh instances.
     */
    override fun get(): Any {
        val executor = (this.source as InstanceSource).get() as Executor
        val backends = (this.timestamps as InstanceSource).get() as BackendLookup
        val planner = (this.lines as InstanceSource).get() as WorkPlanner
        val clock = (this.lineDialogues as InstanceSource).get() as TimeSource
        val uptimeClock = (this.events as InstanceSource).get() as TimeSource
        return ScheduledDispatcher(executor, backends, planner, clock, uptimeClock)
    }

    /**
     * The quirk lookup uses the camera id from the config in timestamps, and the resulting flag
     * goes to the node together with the sensor rotation.
     */
    fun createNode(input: NodeInput, map: Map<*, *>, map2: Map<*, *>): CaptureNode {
        val repository = this.source as CameraRepository
        val cameraInfo = this.timestamps as CameraConfigInfo
        val streamSpecs = this.lines as StreamSpecProvider
        val sessionConfigs = this.events as SessionConfigProvider
        val providerState = this.lineDialogues as CameraProviderState
        val quirks = (providerState.cameraInfos as CameraRegistry).find(cameraInfo.cameraId)
        val affected = DeviceQuirks.isAffected(quirks)
        return CaptureNode(input, repository, cameraInfo.sensorRotation, map, map2, streamSpecs, sessionConfigs, affected)
    }

    /**
     * Builds one output config per DualOutConfig side. The camera handle is passed only when that
     * side's edge has a camera transform. The consumer surface future is then turned into outputs
     * by SurfaceOutputFactory, with LinkCallback invoked on the main thread.
     */
    fun linkSurfaceEdge(
        cameraA: CameraHandle,
        cameraB: CameraHandle,
        surfaceEdgeA: SurfaceEdge,
        surfaceEdgeB: SurfaceEdge,
        entry: Map.Entry<*, *>
    ) {
        val outputEdge = entry.value as SurfaceEdge
        FeatureLog.debug("DualSurfaceProcessorNode", "     -> outputEdge = $outputEdge")

        val inA = OutputSurfaceConfig(
            surfaceEdgeA.streamSpec.resolution,
            (entry.key as DualOutConfig).primary.cropRect,
            if (surfaceEdgeA.hasCameraTransform) cameraA else null,
            (entry.key as DualOutConfig).primary.rotationDegrees,
            (entry.key as DualOutConfig).primary.mirroring
        )
        val inB = OutputSurfaceConfig(
            surfaceEdgeB.streamSpec.resolution,
            (entry.key as DualOutConfig).secondary.cropRect,
            if (surfaceEdgeB.hasCameraTransform) cameraB else null,
            (entry.key as DualOutConfig).secondary.rotationDegrees,
            (entry.key as DualOutConfig).secondary.mirroring
        )

        val format = (entry.key as DualOutConfig).primary.format

        Threads.checkMainThread()
        outputEdge.checkNotClosed()
        // The flag is set right after the check, so a second link on the same edge fails the
        // check.
        Checks.checkState("Consumer can only be linked once.", !outputEdge.consumerLinked)
        outputEdge.consumerLinked = true
        val consumerFuture = outputEdge.settableSurface
        FutureUtils.addCallback(
            FutureUtils.transformAsync(
                consumerFuture.surfaceFuture(),
                SurfaceOutputFactory(outputEdge, consumerFuture, format, inA, inB),
                ExecutorProvider.mainThread()
            ),
            LinkCallback(6, this, outputEdge, false),
            ExecutorProvider.mainThread()
        )
    }
}
