// Stand-in for the host's actions: AnAction, AnActionEvent, DefaultActionGroup and Separator.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.project.Project

abstract class AnAction(val templateText: String? = null) {
    abstract fun actionPerformed(e: AnActionEvent)

    override fun toString(): String = templateText ?: javaClass.simpleName
}

/**
 * This event carries only a project, while the platform's event also holds a data context, a
 * presentation and a place.
 */
class AnActionEvent(val project: Project?)

open class DefaultActionGroup(text: String? = null) : AnAction(text) {
    private val children = mutableListOf<AnAction>()

    fun add(action: AnAction) {
        children.add(action)
    }

    fun removeAll() = children.clear()

    open fun getChildren(e: AnActionEvent?): Array<AnAction> = children.toTypedArray()

    override fun actionPerformed(e: AnActionEvent) {}
}

class Separator private constructor() : AnAction("-") {
    override fun actionPerformed(e: AnActionEvent) {}

    companion object {
        private val instance = Separator()

        @JvmStatic
        fun getInstance(): Separator = instance
    }
}
