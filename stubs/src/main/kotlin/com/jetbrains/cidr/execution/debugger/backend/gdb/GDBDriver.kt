// Stand-in for the GDB driver: the device of DebuggerDriver.
package com.jetbrains.cidr.execution.debugger.backend.gdb

import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver
import com.jetbrains.cidr.execution.debugger.backend.DebuggerEvaluationException

class GDBDriver(error: DebuggerEvaluationException? = null) : DebuggerDriver(error)
