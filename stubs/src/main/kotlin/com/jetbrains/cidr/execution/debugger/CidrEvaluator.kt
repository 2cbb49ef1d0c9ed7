// Stand-in for the native debugger's evaluator, stack frame and debug process.
package com.jetbrains.cidr.execution.debugger

import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.xdebugger.XExpression
import com.intellij.xdebugger.XSourcePosition
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver
import com.jetbrains.cidr.execution.debugger.backend.LLFrame
import com.jetbrains.cidr.execution.debugger.backend.LLThread
import com.jetbrains.cidr.execution.debugger.evaluation.CidrEvaluatedValue

abstract class CidrEvaluator(protected val myFrame: CidrStackFrame) {
    open fun getExpressionRangeAtOffset(project: Project, document: Document, offset: Int, sideEffectsAllowed: Boolean): TextRange? = null

    abstract fun doEvaluate(driver: DebuggerDriver, position: XSourcePosition?, expr: XExpression): CidrEvaluatedValue
}

class CidrDebugProcess(val project: Project)

class CidrStackFrame(val process: CidrDebugProcess, val thread: LLThread, val frame: LLFrame)
