// Stand-in for the host's ExtensionPointName: the extensions registered in plugin.xml.
package com.intellij.openapi.extensions

import com.intellij.ide.plugins.PluginXml
import org.w3c.dom.Element
import java.util.concurrent.ConcurrentHashMap

class ExtensionPointName<T : Any>(val name: String) {
    @Suppress("UNCHECKED_CAST")
    val extensionList: List<T>
        get() = cache.getOrPut(name) { PluginXml.extensions(name).map(::create) } as List<T>

    fun getExtensions(): List<T> = extensionList

    companion object {
        private val cache = ConcurrentHashMap<String, List<Any>>()

        /** Beans of an extension point, by its name; an extension without a bean is made from its implementation class. */
        val beanFactories = ConcurrentHashMap<String, (Element) -> Any>()

        @JvmStatic
        fun <T : Any> create(name: String): ExtensionPointName<T> = ExtensionPointName(name)
    }

    private fun create(element: Element): Any = beanFactories[name]?.invoke(element)
        ?: PluginXml.instantiate(element.getAttribute("implementation").ifEmpty { element.getAttribute("implementationClass") })
}
