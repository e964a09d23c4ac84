/*
 * Checks VideoCompositionBuilder's cue timeline over an SsaScript. One test builds a tree with an
 * image node, a text node and a hidden styled child, then reads the cues at two times. The other
 * test checks event time counting and indexing.
 */
package unnamed

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SubtitleCuesTest {
    /**
     * Image data looked up by the picture key "p". The test relies only on it decoding to a bitmap
     * of width 1.
     */
    private val png = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAAAAAA6fptVAAAACklEQVR4nGNgAAAAAgABSK+kcQAAAABJRU5ErkJggg=="

    @Test
    fun cuesAtTime() {
        val hidden = SsaNode(2000, 4000, " secret", placementKey = "b", styleName = "hid")
        val root = SsaNode(0, 9000, children = listOf(
            SsaNode(1000, 5000, pictureKey = "p", placementKey = "img"),
            SsaNode(1000, 5000, "  Hello   world \n  next \n", placementKey = "b", children = listOf(hidden))))
        val img = CuePlacement(0.1f, 0, 1, 0.2f, 0.3f, 0f, 0, 0.4f, 0)
        val bottom = CuePlacement(0.9f, 0, 2, 0.5f, 0.8f, 12f, 2, 0f, 1)
        val vc = VideoCompositionBuilder(SsaScript(root), hashMapOf("hid" to HiddenTextSpan()),
            hashMapOf("img" to img, "b" to bottom), hashMapOf("p" to png))
        // At 3000 all four nodes are active. The hidden child's " secret" is cut out, and the
        // remaining whitespace is collapsed and trimmed to "Hello world\nnext".
        val cues = vc.getCues(3000).map { it as SubtitleCue }
        assertEquals(2, cues.size)
        assertEquals(1, cues[0].bitmap!!.width)
        assertNull(cues[0].text)
        assertEquals(0.4f, cues[0].bitmapHeight, 0f)
        assertEquals("Hello world\nnext", cues[1].text.toString())
        assertNull(cues[1].bitmap)
        assertEquals(0.9f, cues[1].line, 0f)
        assertEquals(12f, cues[1].textSize, 0f)
        // At 6000 only the root is active, and it has neither text nor a picture, so no cue is
        // produced.
        assertTrue(vc.getCues(6000).isEmpty())
    }

    @Test
    fun eventTimes() {
        val vc = VideoCompositionBuilder(SsaScript(SsaNode(5000, 5000, children = listOf(SsaNode(1000, 5000, "a", placementKey = "b")))),
            HashMap<Any, Any>(), HashMap<Any, Any>(), HashMap<Any, Any>())
        assertEquals(2, vc.getEventTimeCount())
        assertEquals(listOf(1000L, 5000L), (0 until 2).map { vc.getEventTime(it) })
        // The result is the index of the first event time strictly after the given time, or -1
        // when none is later. So 1000 maps to 1, and 5000 maps to -1.
        assertEquals(listOf(0, 1, 1, -1, -1), listOf(0L, 1000L, 3000L, 5000L, 9000L).map { vc.nextEventTimeIndex(it) })
    }
}
