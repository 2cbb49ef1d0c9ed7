// Stand-in for the host's Application and ApplicationManager: one application per process.
package com.intellij.openapi.application

import com.intellij.openapi.components.ComponentManager

class Application : ComponentManager("applicationListeners") {
    val isEAP: Boolean = false

    fun invokeLater(runnable: Runnable) = EdtThread.executor.execute(runnable)

    val isDispatchThread: Boolean get() = Thread.currentThread() == EdtThread.thread
}

object ApplicationManager {
    private val shared by lazy { Application() }

    @JvmStatic
    fun getApplication(): Application = shared
}
