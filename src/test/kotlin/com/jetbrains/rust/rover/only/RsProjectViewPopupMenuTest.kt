package com.jetbrains.rust.rover.only

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.Separator
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class RsProjectViewPopupMenuTest {
    private val manager = ActionManager.getInstance()

    private fun menu(vararg items: String): String {
        val group = manager.getAction("RsProjectViewPopupMenu") as DefaultActionGroup
        group.removeAll()
        items.forEach {
            group.add(when (it) {
                "-" -> Separator.getInstance()
                "Other" -> manager.getAction("RsProjectViewOtherPopupMenu")!!
                else -> object : AnAction(it) {
                    override fun actionPerformed(e: AnActionEvent) {}
                }
            })
        }
        return group.getChildren(null).joinToString(" ") { if (manager.getId(it) != null) "Other" else it.toString() }
    }

    @Test
    fun `the other group and its separator move to the end`() {
        assertEquals("A B C D - Other", menu("A", "B", "-", "Other", "C", "D"))
    }

    @Test
    fun `unchanged when the other group is absent, first or last`() {
        assertEquals("A - B", menu("A", "-", "B"))
        assertEquals("Other A B", menu("Other", "A", "B"))
        assertEquals("A - Other", menu("A", "-", "Other"))
    }
}
