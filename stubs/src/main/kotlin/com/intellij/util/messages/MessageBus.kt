// Stand-in for the host's message bus: topics, connections and publishers that call every subscriber.
package com.intellij.util.messages

import com.intellij.ide.plugins.PluginXml
import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The broadcast direction is stored but never consulted: publishing reaches only this bus's own
 * listeners, not parent or child buses as in the host.
 */
class Topic<L : Any> @JvmOverloads constructor(val displayName: String, val listenerClass: Class<L>, val broadcastDirection: BroadcastDirection = BroadcastDirection.TO_CHILDREN) {
    constructor(listenerClass: Class<L>) : this(listenerClass.simpleName, listenerClass)

    enum class BroadcastDirection { TO_CHILDREN, NONE, TO_PARENT }

    override fun toString(): String = displayName

    companion object {
        @JvmStatic
        fun <L : Any> create(displayName: String, listenerClass: Class<L>): Topic<L> = Topic(displayName, listenerClass)
    }
}

/**
 * [listenerSection] names the plugin.xml section (`applicationListeners` or `projectListeners`) whose
 * listeners are created, with [owner] as constructor argument when they take one, on the first publishing.
 */
class MessageBus(private val listenerSection: String, private val owner: Any) {
    private val subscribers = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()
    private val declared = HashMap<Class<*>, List<Any>>()

    fun connect(): MessageBusConnection = MessageBusConnection(this)

    fun connect(parent: Disposable): MessageBusConnection = connect().also { Disposer.register(parent, it) }

    internal fun add(entry: Pair<Topic<*>, Any>) = subscribers.add(entry)

    internal fun remove(connection: MessageBusConnection) = subscribers.removeAll(connection.entries.toSet())

    @Suppress("UNCHECKED_CAST")
    fun <L : Any> syncPublisher(topic: Topic<L>): L {
        val cls = topic.listenerClass
        return Proxy.newProxyInstance(cls.classLoader, arrayOf(cls)) { proxy, method, args ->
            when (method.name) {
                "toString" -> return@newProxyInstance "publisher of $topic"
                "hashCode" -> return@newProxyInstance System.identityHashCode(proxy)
                "equals" -> return@newProxyInstance proxy === args?.get(0)
            }
            val handlers = declaredListeners(cls) + subscribers.filter { it.first == topic }.map { it.second }
            // The first listener that throws stops the rest, and its exception reaches the
            // publisher, unlike the host, which logs a listener's failure and goes on to the
            // others.
            for (handler in handlers) {
                try {
                    method.invoke(handler, *(args ?: emptyArray()))
                } catch (e: InvocationTargetException) {
                    throw e.targetException
                }
            }
            null
        } as L
    }

    private fun declaredListeners(cls: Class<*>): List<Any> = synchronized(declared) {
        declared.getOrPut(cls) {
            PluginXml.listeners(listenerSection).filter { it.getAttribute("topic") == cls.name }
                .map { PluginXml.instantiate(it.getAttribute("class"), owner) }
        }
    }
}

class MessageBusConnection(private val bus: MessageBus) : Disposable {
    internal val entries = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()

    fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
        val entry = topic to handler
        entries.add(entry)
        bus.add(entry)
    }

    fun disconnect() = dispose()

    override fun dispose() {
        bus.remove(this)
        entries.clear()
    }
}
