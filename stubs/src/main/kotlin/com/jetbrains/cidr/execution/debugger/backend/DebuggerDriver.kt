// Stand-in for the native debugger's driver (a device, not rebuilt): it answers with the text it was
// asked to evaluate, or throws the error it was told to give.
package com.jetbrains.cidr.execution.debugger.backend

abstract class DebuggerDriver(private val error: DebuggerEvaluationException?) {
    fun evaluate(thread: LLThread, frame: LLFrame, expression: String): LLValue = error?.let { throw it } ?: LLValue(expression)
}

class DebuggerEvaluationException(message: String?, val fixedExpr: String?) : Exception(message)

data class LLValue(val value: String)

data class LLThread(val id: Long)

data class LLFrame(val index: Int)
