// Stand-in for the host's ActionManager: the actions and groups declared under plugin.xml's <actions>.
package com.intellij.openapi.actionSystem

import com.intellij.ide.plugins.PluginXml
import org.w3c.dom.Element

class ActionManager private constructor() {
    private val actions = LinkedHashMap<String, AnAction>()

    init {
        // Only groups are read at the top level, so an action declared outside a group is not
        // registered, unlike the platform.
        PluginXml.actions("group").forEach { group(it) }
    }

    private fun group(element: Element): AnAction = actions.getOrPut(element.getAttribute("id")) {
        val group = element.getAttribute("class").ifEmpty { null }?.let { PluginXml.instantiate(it) as DefaultActionGroup }
            ?: DefaultActionGroup(element.getAttribute("text").ifEmpty { null })
        PluginXml.children(element, null).forEach { child ->
            when (child.tagName) {
                "separator" -> group.add(Separator.getInstance())
                "group" -> group.add(group(child))
                "action" -> group.add(action(child))
            }
        }
        group
    }

    private fun action(element: Element): AnAction =
        actions.getOrPut(element.getAttribute("id")) { PluginXml.instantiate(element.getAttribute("class")) as AnAction }

    fun getAction(id: String): AnAction? = actions[id]

    fun getId(action: AnAction): String? = actions.entries.firstOrNull { it.value === action }?.key

    companion object {
        private val shared by lazy { ActionManager() }

        @JvmStatic
        fun getInstance(): ActionManager = shared
    }
}
