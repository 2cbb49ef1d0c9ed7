// Stand-in for the host's shared executors: a pool of daemon threads and one non-urgent thread.
package com.intellij.util.concurrency

import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object AppExecutorUtil {
    private val pool: ExecutorService = Executors.newCachedThreadPool { r -> Thread(r, "App pool").apply { isDaemon = true } }

    @JvmStatic
    fun getAppExecutorService(): ExecutorService = pool
}

object NonUrgentExecutor {
    private val thread: ExecutorService = Executors.newSingleThreadExecutor { r -> Thread(r, "Non-urgent").apply { isDaemon = true } }

    @JvmStatic
    fun getInstance(): Executor = thread
}
