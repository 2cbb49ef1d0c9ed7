// Stand-in for the host's ProcessCanceledException and checkCanceled(): cancellation of running work.
package com.intellij.openapi.progress

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

class ProcessCanceledException : RuntimeException()

suspend fun checkCanceled() = currentCoroutineContext().ensureActive()
