// J14
package example

import com.intellij.openapi.application.*
import com.intellij.openapi.fileEditor.*
import com.intellij.openapi.project.*
import com.intellij.openapi.vfs.*
import com.intellij.util.concurrency.*
import com.intellij.xdebugger.*
import com.jetbrains.cidr.execution.debugger.*
import com.jetbrains.cidr.execution.debugger.backend.*
import com.jetbrains.cidr.execution.debugger.backend.lldb.*
import java.util.concurrent.CompletableFuture.runAsync
import org.ixbetec.debugger.lang.*
import org.ixbetec.debugger.statistics.*

private fun stop(p: String) = LocalFileSystem.getInstance().findFileByPath(p)!!.let {
    CidrStackFrame(CidrDebugProcess(ProjectManager.getInstance().openProject(it.parent!!.toNioPath())), LLThread(1), LLFrame(0)) to it
}

fun debuggerRange(a: List<String>) {
    val (s, f) = stop(a[0])
    println(RsEvaluator(s).getExpressionRangeAtOffset(s.process.project, FileDocumentManager.getInstance().getDocument(f)!!, a[1].toInt(), false))
}

fun debuggerEval(a: List<String>) {
    val (s, f) = stop(a[0])
    val e = a.getOrNull(4)?.let { DebuggerEvaluationException(it, null) }
    println(runCatching { RsEvaluator(s).doEvaluate(LLDBDriver(e), XSourcePosition(f, a[1].toInt()), XExpression(a[2])).value }.getOrElse { it })
    runAsync({}, NonUrgentExecutor.getInstance()).thenRunAsync({}, EdtThread.executor).join()
    RsDebuggerUsageCollector.logged.forEach(::println)
}
