// Stand-in for the host's plug-in manager and installer: the plug-ins installed in this run, installed from a
// repository of descriptors (plugins/ID.xml on the class path; their classes are on the class path already).
package com.intellij.ide.plugins

import java.util.concurrent.ConcurrentHashMap
import javax.xml.parsers.DocumentBuilderFactory

class ContentModule(val moduleName: String, val classLoader: ClassLoader)

class PluginMainDescriptor(val pluginId: String, val contentModules: List<ContentModule>)

object PluginManagerCore {
    val installed = ConcurrentHashMap<String, PluginMainDescriptor>()
    val disabled: MutableSet<String> = ConcurrentHashMap.newKeySet()

    @JvmStatic
    fun isDisabled(id: String): Boolean = id in disabled
}

class PluginManager {
    fun findEnabledPlugin(id: String): PluginMainDescriptor? =
        PluginManagerCore.installed[id]?.takeUnless { PluginManagerCore.isDisabled(id) }

    companion object {
        private val instance = PluginManager()

        @JvmStatic
        fun getInstance(): PluginManager = instance

        @JvmStatic
        fun isPluginInstalled(id: String): Boolean = PluginManagerCore.installed.containsKey(id)
    }
}

object PluginInstaller {
    /** Installs plug-in [id] from the repository and enables it; false when the repository has no such plug-in. */
    fun installAndEnable(id: String): Boolean {
        val loader = PluginInstaller::class.java.classLoader
        val root = (loader.getResource("plugins/$id.xml") ?: return false).openStream()
            .use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it).documentElement }
        val modules = PluginXml.children(root, "content").flatMap { PluginXml.children(it, "module") }
            .map { ContentModule(it.getAttribute("name"), loader) }
        PluginManagerCore.installed[id] = PluginMainDescriptor(id, modules)
        PluginManagerCore.disabled.remove(id)
        println("plug-in installed and enabled: $id")
        return true
    }
}
