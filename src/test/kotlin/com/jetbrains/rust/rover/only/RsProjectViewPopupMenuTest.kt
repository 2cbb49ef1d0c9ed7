/*
 * Tests how popupMenu reorders a project-view menu, where "-" is a separator and Other comes out
 * as RsProjectViewOtherPopupMenu.
 */
package com.jetbrains.rust.rover.only

import example.popupMenu
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class RsProjectViewPopupMenuTest {
    private val other = "RsProjectViewOtherPopupMenu"

    @Test
    fun `the other group and its separator move to the end`() {
        // The separator before Other moves with it: A B - Other C D becomes A B C D - Other.
        assertEquals("A B C D - $other", popupMenu(listOf("A", "B", "-", "Other", "C", "D")))
    }

    @Test
    fun `unchanged when the other group is absent, first or last`() {
        assertEquals("A - B", popupMenu(listOf("A", "-", "B")))
        assertEquals("$other A B", popupMenu(listOf("Other", "A", "B")))
        assertEquals("A - $other", popupMenu(listOf("A", "-", "Other")))
    }
}
