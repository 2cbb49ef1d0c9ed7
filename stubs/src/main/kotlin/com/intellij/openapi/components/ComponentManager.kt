// Stand-in for the host's ComponentManager, Service and service(): services made on first use.
package com.intellij.openapi.components

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.util.messages.MessageBus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import java.util.concurrent.ConcurrentHashMap

@Target(AnnotationTarget.CLASS)
annotation class Service(vararg val value: Level = []) {
    enum class Level { APP, PROJECT }
}

abstract class ComponentManager(listenerSection: String) : UserDataHolderBase(), Disposable {
    val messageBus: MessageBus = MessageBus(listenerSection, this)
    private val services = ConcurrentHashMap<Class<*>, Any>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @Volatile
    var isDisposed: Boolean = false
        private set

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> getService(serviceClass: Class<T>): T = synchronized(services) {
        services.getOrPut(serviceClass) {
            com.intellij.ide.plugins.PluginXml.instantiate(serviceClass.name, this, CoroutineScope(scope.coroutineContext + SupervisorJob(scope.coroutineContext[kotlinx.coroutines.Job])))
        } as T
    }

    override fun dispose() {
        isDisposed = true
        services.values.filterIsInstance<Disposable>().forEach { Disposer.dispose(it) }
        scope.cancel()
    }
}

inline fun <reified T : Any> ComponentManager.service(): T = getService(T::class.java)

inline fun <reified T : Any> service(): T =
    com.intellij.openapi.application.ApplicationManager.getApplication().getService(T::class.java)
