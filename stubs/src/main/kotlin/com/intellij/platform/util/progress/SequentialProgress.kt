// Stand-in for the host's sequential progress reporting: each step is printed with the part of the whole it covers.
package com.intellij.platform.util.progress

class SequentialProgressReporter(private val size: Int) {
    private var done = 0

    suspend fun <T> nextStep(endFraction: Int, action: suspend () -> T): T {
        println("progress step: $done..$endFraction of $size")
        return action().also { done = endFraction }
    }
}

suspend fun <T> reportSequentialProgress(size: Int, action: suspend (SequentialProgressReporter) -> T): T =
    action(SequentialProgressReporter(size))
