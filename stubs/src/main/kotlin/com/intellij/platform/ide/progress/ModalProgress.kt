// Stand-in for the host's modal progress: there is no dialog; the title is printed and the task runs to its end.
package com.intellij.platform.ide.progress

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking

class ModalTaskOwner {
    companion object {
        @JvmStatic
        fun guess(): ModalTaskOwner = ModalTaskOwner()
    }
}

fun <T> runWithModalProgressBlocking(owner: ModalTaskOwner, title: String, action: suspend CoroutineScope.() -> T): T {
    println("progress: $title")
    return runBlocking(block = action)
}
