/*
 * Checks that TextSorter.joinBlocks puts blocks into reading order, indents by pixel width and
 * leaves the caller's list in its order.
 */
package com.drasanix.liteocr

import com.drasanix.liteocr.TextSorter.RectBlock
import org.junit.Assert.assertEquals
import org.junit.Test

class TextSorterTest {
    @Test
    fun onlyTheBlockStartingALineIsIndented() {
        // Every block is 80 pixels for 4 characters, so a space is 20 pixels.
        val blocks = mutableListOf(
            RectBlock(100, 0, 180, 40, "abcd", 0),
            RectBlock(300, 60, 380, 100, "ijkl", 0),
            RectBlock(140, 60, 220, 100, "efgh", 0),
        )
        // The leftmost block starts at x=100. efgh starts 40 px to the right of that, which is two
        // spaces. ijkl starts 80 px after efgh ends at 220, which is four spaces.
        assertEquals("abcd\n  efgh    ijkl", TextSorter.joinBlocks(blocks))
        assertEquals(listOf("abcd", "efgh", "ijkl"), blocks.map { it.text })
    }
}
