// Stand-in for the host's PropertiesComponent and runOnceForApp: application-wide values, kept in memory.
package com.intellij.ide.util

import com.intellij.openapi.components.service
import java.util.concurrent.ConcurrentHashMap

/**
 * Values last only for this run, unlike the host's PropertiesComponent, which saves them, so each
 * runOnceForApp task runs again in every new run.
 */
class PropertiesComponent {
    private val values = ConcurrentHashMap<String, String>()

    fun getBoolean(name: String): Boolean = values[name].toBoolean()

    fun setValue(name: String, value: Boolean) {
        values[name] = value.toString()
    }

    companion object {
        @JvmStatic
        fun getInstance(): PropertiesComponent = service()
    }
}

inline fun runOnceForApp(id: String, task: () -> Unit) {
    val properties = PropertiesComponent.getInstance()
    val key = "RunOnceActivity.$id"
    if (properties.getBoolean(key)) return
    properties.setValue(key, true)
    task()
}
