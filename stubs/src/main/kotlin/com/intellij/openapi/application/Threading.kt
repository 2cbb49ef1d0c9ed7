// Stand-in for the host's UI thread (one daemon thread), modality states and read actions.
package com.intellij.openapi.application

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

object EdtThread {
    @Volatile
    var thread: Thread? = null
        private set

    val executor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "EDT").also { it.isDaemon = true; thread = it }
    }

    val dispatcher: CoroutineDispatcher = executor.asCoroutineDispatcher()
}

@Suppress("UnusedReceiverParameter")
val Dispatchers.EDT: CoroutineContext get() = EdtThread.dispatcher

class ModalityState private constructor(private val name: String) {
    override fun toString(): String = name

    companion object {
        private val NON_MODAL = ModalityState("NON_MODAL")

        @JvmStatic
        fun nonModal(): ModalityState = NON_MODAL

        @JvmStatic
        fun defaultModalityState(): ModalityState = NON_MODAL

        @JvmStatic
        fun stateForComponent(@Suppress("UNUSED_PARAMETER") component: Any?): ModalityState = NON_MODAL
    }
}

@Suppress("UnusedReceiverParameter")
fun ModalityState.asContextElement(): CoroutineContext = EmptyCoroutineContext

/**
 * Runs the action directly without taking a read lock, unlike the platform, where writes are held
 * off while it runs.
 */
suspend fun <T> readAction(action: () -> T): T = action()

fun <T> runReadAction(action: () -> T): T = action()
