// Stand-in for the host's plug-in loader: reads every META-INF/plugin.xml on the class path.
package com.intellij.ide.plugins

import org.w3c.dom.Element
import javax.xml.parsers.DocumentBuilderFactory

object PluginXml {
    private val roots: List<Element> by lazy {
        PluginXml::class.java.classLoader.getResources("META-INF/plugin.xml").toList().map { url ->
            url.openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it).documentElement }
        }
    }

    /** The elements of `<extensions>` whose qualified name is [name], e.g. `com.intellij.postStartupActivity`. */
    fun extensions(name: String): List<Element> = roots.flatMap { root ->
        children(root, "extensions").flatMap { ext ->
            val ns = ext.getAttribute("defaultExtensionNs")
            children(ext, null).filter { (if (ns.isEmpty()) it.tagName else "$ns.${it.tagName}") == name }
        }
    }

    /** The `<listener>` elements of `applicationListeners` or `projectListeners`. */
    fun listeners(section: String): List<Element> =
        roots.flatMap { root -> children(root, section).flatMap { children(it, "listener") } }

    /** Every element named [tag] anywhere under `<actions>`. */
    fun actions(tag: String): List<Element> =
        roots.flatMap { root -> children(root, "actions").flatMap { descendants(it, tag) } }

    fun children(parent: Element, tag: String?): List<Element> =
        (0 until parent.childNodes.length).map { parent.childNodes.item(it) }
            .filterIsInstance<Element>().filter { tag == null || it.tagName == tag }

    private fun descendants(parent: Element, tag: String): List<Element> =
        children(parent, null).flatMap { (if (it.tagName == tag) listOf(it) else emptyList()) + descendants(it, tag) }

    /** Creates an instance of [className]: a Kotlin object's INSTANCE, or through the longest constructor that [args] fill. */
    fun instantiate(className: String, vararg args: Any): Any {
        val cls = Class.forName(className, true, PluginXml::class.java.classLoader)
        cls.declaredFields.firstOrNull { it.name == "INSTANCE" && it.type == cls }?.let { return it.get(null) }
        val ctor = cls.declaredConstructors.filter { c -> c.parameterTypes.all { t -> args.any { t.isInstance(it) } } }
            .maxByOrNull { it.parameterCount } ?: error("No constructor of $className fits")
        ctor.isAccessible = true
        return ctor.newInstance(*ctor.parameterTypes.map { t -> args.first { t.isInstance(it) } }.toTypedArray())
    }
}
