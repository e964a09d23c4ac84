/*
 * Models a timed subtitle script as a tree of SsaNode and walks it recursively to gather, for one
 * time, the event times, the active image placements and the text cues, keyed by placement.
 * collectTextCues appends each active node's text to one SubtitleCueBuilder per placement key and
 * records where that text landed in textStart and textEnd. applyOverrides later reads those
 * offsets to place style spans, so it must run after collectTextCues, with the same map and the
 * same time. SubtitleCueBuilder holds the placement fields with sentinel unset values, and build()
 * turns them into a SubtitleCue. ArraySearch gives the ceiling search over sorted event times.
 */
package unnamed

import android.graphics.Bitmap
import android.graphics.Color
import android.text.Layout
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.CharacterStyle
import android.util.Pair
import java.util.TreeMap
import java.util.TreeSet

interface CueTimeline {
    fun getCues(timeMs: Long): List<Any?>
    fun getEventTimeCount(): Int
    fun getEventTime(index: Int): Long
    fun nextEventTimeIndex(timeUs: Long): Int
}

/** A timed script node, active for start <= t < end; holds text or a picture key. */
class SsaNode(
    @JvmField val start: Long, @JvmField val end: Long, @JvmField val text: String? = null,
    @JvmField val pictureKey: String? = null, @JvmField val placementKey: String? = null,
    @JvmField val styleName: String? = null, @JvmField val children: List<SsaNode> = emptyList(),
) {
    /** Range of this node's text in its cue builder, set by collectTextCues. */
    @JvmField var textStart = 0
    /**
     * textEnd is exclusive, so the node's text covers [textStart, textEnd). That is the same
     * convention setSpan uses for its end index.
     */
    @JvmField var textEnd = 0
    /**
     * The end bound is exclusive: a node spanning 1000..5000 is active at 1000 and at 4999 but not
     * at 5000. A node whose start equals its end is never active.
     */
    fun isActive(time: Long) = time >= start && time < end
}

/** The walks visit the node and, unless shallow is true, all its descendants. */
class SsaScript(@JvmField val root: SsaNode) {
    /**
     * Adds both bounds of every visited node. The TreeSet keeps the times sorted and drops
     * duplicates, so a root spanning 5000..5000 with a child spanning 1000..5000 yields {1000,
     * 5000}.
     */
    fun collectEventTimes(out: TreeSet<Long>, shallow: Boolean, node: SsaNode = root) {
        out.add(node.start)
        out.add(node.end)
        if (!shallow) for (c in node.children) collectEventTimes(out, false, c)
    }

    /**
     * This walk has no shallow flag and always descends, so an inactive parent does not stop its
     * active children from being collected. Each pair is (placementKey, pictureKey).
     */
    fun collectImageEvents(time: Long, node: SsaNode, out: MutableList<Pair<*, *>>) {
        if (node.pictureKey != null && node.isActive(time)) out.add(Pair(node.placementKey, node.pictureKey))
        for (c in node.children) collectImageEvents(time, c, out)
    }

    fun collectTextCues(time: Long, shallow: Boolean, node: SsaNode, out: TreeMap<Any?, Any?>) {
        if (node.text != null && node.isActive(time)) {
            // There is one builder per placement key. Nodes that share a key append into the same
            // text in visit order, a node before its children, so a parent's text comes before its
            // child's.
            val ssb = (out.getOrPut(node.placementKey) { SubtitleCueBuilder() } as SubtitleCueBuilder).text
            // Reading the length before and after the append gives the range that applyOverrides
            // later spans. For example, appending "ab" to 3 existing characters sets the range
            // 3..5.
            node.textStart = ssb.length
            ssb.append(node.text)
            node.textEnd = ssb.length
        }
        if (!shallow) for (c in node.children) collectTextCues(time, false, c, out)
    }

    /** Styles are CharacterStyle spans (applied wrapped) or HiddenTextSpan; placements are not read. */
    fun applyOverrides(time: Long, styles: Map<*, *>, placements: Map<*, *>, node: SsaNode, out: TreeMap<Any?, Any?>) {
        // Uses the same activity test as collectTextCues, so the offsets recorded on the node come
        // from the pass for this time.
        if (node.text != null && node.styleName != null && node.isActive(time)) {
            // A HiddenTextSpan gets a fresh instance and a CharacterStyle is wrapped, so the style
            // object from the map is never attached to a span directly. Any other value adds no
            // span.
            val span = when (val s = styles[node.styleName]) {
                is HiddenTextSpan -> HiddenTextSpan()
                is CharacterStyle -> CharacterStyle.wrap(s)
                else -> null
            }
            // The cast has no null check. It relies on collectTextCues having created a builder
            // for this placement key at the same time.
            if (span != null) (out[node.placementKey] as SubtitleCueBuilder).text
                .setSpan(span, node.textStart, node.textEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        for (c in node.children) applyOverrides(time, styles, placements, c, out)
    }
}

class CuePlacement(
    @JvmField val line: Float, @JvmField val lineType: Int, @JvmField val lineAnchor: Int,
    @JvmField val position: Float, @JvmField val size: Float, @JvmField val textSize: Float,
    @JvmField val textSizeType: Int, @JvmField val bitmapHeight: Float, @JvmField val verticalType: Int,
)

class SubtitleCue(
    @JvmField val text: CharSequence?, @JvmField val textAlignment: Layout.Alignment?,
    @JvmField val multiRowAlignment: Layout.Alignment?, @JvmField val bitmap: Bitmap?,
    @JvmField val line: Float, @JvmField val lineType: Int, @JvmField val lineAnchor: Int,
    @JvmField val position: Float, @JvmField val positionAnchor: Int, @JvmField val textSizeType: Int,
    @JvmField val textSize: Float, @JvmField val size: Float, @JvmField val bitmapHeight: Float,
    @JvmField val windowColorSet: Boolean, @JvmField val windowColor: Int, @JvmField val verticalType: Int,
    @JvmField val shear: Float, @JvmField val zIndex: Int,
)

/** Unset values are Int.MIN_VALUE and -Float.MAX_VALUE, as in getCues. */
class SubtitleCueBuilder {
    @JvmField var text = SpannableStringBuilder()
    /**
     * Every numeric field starts at its unset sentinel, so a placement can fill in only some of
     * them.
     */
    @JvmField var line = -Float.MAX_VALUE
    @JvmField var lineType = Int.MIN_VALUE
    @JvmField var lineAnchor = Int.MIN_VALUE
    @JvmField var position = -Float.MAX_VALUE
    @JvmField var size = -Float.MAX_VALUE
    @JvmField var textSize = -Float.MAX_VALUE
    @JvmField var textSizeType = Int.MIN_VALUE
    @JvmField var verticalType = Int.MIN_VALUE

    /**
     * Fields the builder lacks get fixed values: no alignments, no bitmap, an unset positionAnchor
     * and bitmapHeight, windowColor black with windowColorSet false, zero shear and zIndex 0.
     */
    fun build() = SubtitleCue(
        text, null, null, null, line, lineType, lineAnchor, position, Int.MIN_VALUE,
        textSizeType, textSize, size, -Float.MAX_VALUE, false, Color.BLACK, verticalType, 0f, 0,
    )
}

/** Marks text that getCues cuts out. */
class HiddenTextSpan

object ArraySearch {
    /** Index of the first element above value (or equal, when inclusive); the size when none is. */
    fun binarySearchCeil(array: LongArray, value: Long, inclusive: Boolean): Int {
        var lo = 0
        var hi = array.size
        while (lo < hi) {
            // Using ushr keeps the midpoint non-negative even when lo + hi overflows Int.
            val m = (lo + hi) ushr 1
            // With array [1000, 5000] and value 1000, the exclusive search returns 1 and the
            // inclusive search returns 0. With value 9000, both return 2.
            if (array[m] > value || inclusive && array[m] == value) hi = m else lo = m + 1
        }
        return lo
    }
}
