// Stand-in for the host's Registry: keys with defaults from plugin.xml's registryKey entries; a system
// property of the key's name overrides the default. Changes are published to RegistryValueListener.TOPIC.
package com.intellij.openapi.util.registry

import com.intellij.ide.plugins.PluginXml
import com.intellij.openapi.application.ApplicationManager
import com.intellij.util.messages.Topic
import java.util.concurrent.ConcurrentHashMap

class Registry {
    companion object {
        private val values = ConcurrentHashMap<String, RegistryValue>()

        @JvmStatic
        fun get(key: String): RegistryValue = values.getOrPut(key) {
            val default = PluginXml.extensions("com.intellij.registryKey").firstOrNull { it.getAttribute("key") == key }
                ?.getAttribute("defaultValue") ?: error("Registry key $key is not declared")
            RegistryValue(key, System.getProperty(key) ?: default)
        }

        @JvmStatic
        fun `is`(key: String): Boolean = get(key).asBoolean()

        @JvmStatic
        fun intValue(key: String): Int = get(key).asInteger()
    }
}

class RegistryValue(val key: String, @Volatile private var value: String) {
    fun asBoolean(): Boolean = value.toBoolean()

    fun asInteger(): Int = value.trim().toInt()

    fun asString(): String = value

    fun setValue(newValue: Boolean) = setValue(newValue.toString())

    fun setValue(newValue: String) {
        value = newValue
        // The host also publishes beforeValueChanged before the change.
        ApplicationManager.getApplication().messageBus.syncPublisher(RegistryValueListener.TOPIC).afterValueChanged(this)
    }
}

interface RegistryValueListener {
    fun afterValueChanged(value: RegistryValue) {}

    companion object {
        @JvmField
        val TOPIC: Topic<RegistryValueListener> = Topic(RegistryValueListener::class.java)
    }
}
