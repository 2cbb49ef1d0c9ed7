// Debugger expression evaluation.
package example

import com.intellij.openapi.application.EdtThread
import com.intellij.util.concurrency.NonUrgentExecutor
import com.intellij.xdebugger.*
import com.jetbrains.cidr.execution.debugger.*
import com.jetbrains.cidr.execution.debugger.backend.*
import com.jetbrains.cidr.execution.debugger.backend.lldb.LLDBDriver
import java.util.concurrent.CompletableFuture.runAsync
import org.ixbetec.debugger.lang.RsEvaluator
import org.ixbetec.debugger.statistics.RsDebuggerUsageCollector

/**
 * Opens the file and pairs its editor with a stack frame for thread 1, frame 0, of a debug process
 * on the editor's project.
 */
private fun stop(file: String) = openEditor(file).let { CidrStackFrame(CidrDebugProcess(it.project!!), LLThread(1), LLFrame(0)) to it }

fun debuggerRange(a: List<String>) {
    val (s, e) = stop(a[0])
    // a[1] is the offset to look at.
    println(RsEvaluator(s).getExpressionRangeAtOffset(s.process.project, e.document, a[1].toInt(), false))
}

fun debuggerEval(a: List<String>) {
    val (s, e) = stop(a[0])
    // An optional fifth argument becomes an exception that is handed to the driver.
    val error = a.getOrNull(4)?.let { DebuggerEvaluationException(it, null) }
    // a[2] is the expression. Any exception that is thrown is printed in place of the value.
    println(runCatching { RsEvaluator(s).doEvaluate(LLDBDriver(error), XSourcePosition(e.virtualFile!!, a[1].toInt()), XExpression(a[2])).value }.getOrElse { it })
    // Runs an empty task on the non-urgent executor, then one on the EDT, and waits for both
    // before the logged events are printed.
    runAsync({}, NonUrgentExecutor.getInstance()).thenRunAsync({}, EdtThread.executor).join()
    RsDebuggerUsageCollector.logged.forEach(::println)
}
