// Stand-in for the host's Disposer: a tree of disposables, children disposed before their parent.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.Collections
import java.util.IdentityHashMap

object Disposer {
    private val children = IdentityHashMap<Disposable, MutableList<Disposable>>()
    private val disposed = Collections.newSetFromMap(java.util.WeakHashMap<Disposable, Boolean>())

    @JvmStatic
    fun register(parent: Disposable, child: Disposable) {
        // A child registered under an already disposed parent is kept and never disposed here;
        // IntelliJ's Disposer throws instead.
        synchronized(this) { children.getOrPut(parent) { mutableListOf() }.add(child) }
    }

    @JvmStatic
    fun newDisposable(): Disposable = Disposable { }

    @JvmStatic
    fun isDisposed(disposable: Disposable): Boolean = synchronized(this) { disposable in disposed }

    @JvmStatic
    fun dispose(disposable: Disposable) {
        val kids = synchronized(this) {
            if (!disposed.add(disposable)) return
            children.values.forEach { it.remove(disposable) }
            children.remove(disposable).orEmpty()
        }
        kids.asReversed().forEach { dispose(it) }
        disposable.dispose()
    }
}
