// Stand-in for the host's process listener, its events, output types and a finished process's output.
package com.intellij.execution.process

import com.intellij.openapi.util.Key

class ProcessEvent(val text: String?, val exitCode: Int = 0)

object ProcessOutputTypes {
    @JvmField val STDOUT: Key<String> = Key.create("stdout")
    @JvmField val STDERR: Key<String> = Key.create("stderr")
}

interface ProcessListener {
    fun startNotified(event: ProcessEvent) {}
    fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {}
    fun processTerminated(event: ProcessEvent) {}
}

class ProcessOutput(val stdout: String, val stderr: String, val exitCode: Int)
