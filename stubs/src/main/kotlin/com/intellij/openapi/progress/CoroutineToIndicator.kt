// Stand-in for the host's coroutineToIndicator: blocking work under a coroutine, interrupted when it is cancelled.
package com.intellij.openapi.progress

import kotlinx.coroutines.runInterruptible
import java.util.concurrent.CancellationException

suspend fun <T> coroutineToIndicator(action: () -> T): T =
    try {
        runInterruptible { action() }
    } catch (e: ProcessCanceledException) {
        throw CancellationException("canceled").apply { initCause(e) }
    }
