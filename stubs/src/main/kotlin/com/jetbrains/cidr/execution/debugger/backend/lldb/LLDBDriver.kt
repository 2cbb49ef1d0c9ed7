// Stand-in for the LLDB driver: the device of DebuggerDriver.
package com.jetbrains.cidr.execution.debugger.backend.lldb

import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver
import com.jetbrains.cidr.execution.debugger.backend.DebuggerEvaluationException

class LLDBDriver(error: DebuggerEvaluationException? = null) : DebuggerDriver(error)
