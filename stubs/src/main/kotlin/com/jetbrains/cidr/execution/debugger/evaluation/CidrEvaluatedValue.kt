// Stand-in for the native debugger's evaluated value.
package com.jetbrains.cidr.execution.debugger.evaluation

import com.intellij.xdebugger.XSourcePosition
import com.jetbrains.cidr.execution.debugger.CidrDebugProcess
import com.jetbrains.cidr.execution.debugger.CidrStackFrame
import com.jetbrains.cidr.execution.debugger.backend.LLValue

/**
 * Keeps only value, unlike the host's class.
 */
class CidrEvaluatedValue(
    val value: LLValue,
    process: CidrDebugProcess,
    position: XSourcePosition?,
    frame: CidrStackFrame,
    expression: String
)
