// Stand-in for the host's non-blocking read actions: they run on the executor they are submitted to and finish on EDT.
package com.intellij.openapi.application

import com.intellij.openapi.project.Project
import java.util.concurrent.Callable
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor
import org.jetbrains.concurrency.Promise

object ReadAction {
    @JvmStatic
    fun <T> nonBlocking(task: Callable<T>): NonBlockingReadAction<T> = NonBlockingReadAction(task)
}

class NonBlockingReadAction<T>(private val task: Callable<T>) {
    private var expired: () -> Boolean = { false }
    private var finish: ((T) -> Unit)? = null

    /**
     * Returns itself unchanged, so it does not wait for smart mode, commit documents or coalesce
     * requests, unlike the platform's read action.
     */
    fun inSmartMode(project: Project) = this

    fun withDocumentsCommitted(project: Project) = this

    fun coalesceBy(vararg equality: Any) = this

    fun expireWhen(condition: () -> Boolean) = apply { expired = condition }

    fun finishOnUiThread(state: ModalityState, consumer: (T) -> Unit) = apply { finish = consumer }

    fun submit(executor: Executor): Promise<T> {
        val future = CompletableFuture<T>()
        executor.execute {
            if (expired()) future.cancel(false)
            else runCatching { task.call() }.onFailure { future.completeExceptionally(it) }.onSuccess { value ->
                val consumer = finish
                if (consumer == null) future.complete(value)
                else EdtThread.executor.execute {
                    if (expired()) future.cancel(false) else consumer(value).also { future.complete(value) }
                }
            }
        }
        return Promise(future)
    }
}
