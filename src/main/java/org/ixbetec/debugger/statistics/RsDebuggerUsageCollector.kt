/*
 * Records debugger usage events as text lines, each written to the IDE log at info level and
 * appended to an in-memory list. A MIR failure becomes one line with only the flags and reasons
 * that are set. An evaluation becomes one line with the expression kinds that collectUsedElements
 * finds by reparsing the expression where the program stopped.
 */
package org.ixbetec.debugger.statistics

import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.psi.SyntaxTraverser
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.xdebugger.XExpression
import com.intellij.xdebugger.XSourcePosition
import java.util.concurrent.CopyOnWriteArrayList
import org.ixbetec.debugger.lang.RsEvaluator.EvaluationBackend
import org.ixbetec.debugger.lang.RsEvaluator.LldbEvaluationErrorReason
import org.ixbetec.debugger.lang.RsEvaluator.MirEvalContextRetrievalError
import org.ixbetec.lang.core.mir.lldb.MirLldbException.TransformationReason
import org.ixbetec.lang.core.mir.lldb.MirLldbException.VerificationReason
import org.ixbetec.lang.core.psi.RsDebuggerExpressionCodeFragment
import org.ixbetec.lang.core.psi.RsExpr
import org.ixbetec.lang.core.psi.ext.RsElement
import org.ixbetec.lang.core.psi.ext.elementType
import org.ixbetec.openapiext.toPsiFile

/**
 * Debugger usage statistics. There is no statistics service here: each event is logged and kept in [logged].
 */
object RsDebuggerUsageCollector {
    private val LOG = logger<RsDebuggerUsageCollector>()

    /**
     * Copy-on-write, so events appended from any thread can be read while iterating without
     * locking; nothing here removes entries.
     */
    val logged: MutableList<String> = CopyOnWriteArrayList()

    fun logMirEvaluationFailed(
        project: Project,
        mirError: Boolean = false,
        mirIncomplete: Boolean = false,
        thirError: Boolean = false,
        thirIncomplete: Boolean = false,
        contextRetrievalError: MirEvalContextRetrievalError? = null,
        mirTransformError: TransformationReason? = null,
        mirVerificationError: VerificationReason? = null,
        lldbError: LldbEvaluationErrorReason? = null,
    ) {
        // mapOf keeps insertion order, so the fields are logged in this order.
        val fields = mapOf(
            "mir_error" to mirError, "mir_incomplete" to mirIncomplete,
            "thir_error" to thirError, "thir_incomplete" to thirIncomplete,
            "context_retrieval_error" to contextRetrievalError, "mir_transform_error" to mirTransformError,
            "mir_verification_error" to mirVerificationError, "lldb_error" to lldbError,
        )
        // Drops false flags and null reasons: mirError = true and lldbError = X log
        // "mir.evaluation.failed mir_error=true lldb_error=X". With nothing set, the line ends in
        // a space.
        log("mir.evaluation.failed " + fields.filterValues { it != null && it != false }.entries.joinToString(" "))
    }

    /** The kinds of Rust expressions the expression is made of, parsed where the program stopped. */
    fun collectUsedElements(project: Project, expr: XExpression, position: XSourcePosition): Set<String> {
        // Empty when the file has no PSI or no Rust element encloses the offset.
        val context = position.file.toPsiFile(project)?.findElementAt(position.offset)
            ?.let { PsiTreeUtil.getParentOfType(it, RsElement::class.java) } ?: return emptySet()
        // A sorted set removes duplicates and gives a stable order for the log line.
        return SyntaxTraverser.psiTraverser(RsDebuggerExpressionCodeFragment(project, expr.expression, context))
            .filterIsInstance<RsExpr>().mapTo(sortedSetOf()) { it.elementType.toString() }
    }

    fun logEvaluated(success: Boolean, debuggerKind: DebuggerKind, backend: EvaluationBackend, usedElements: Set<String>) =
        log("evaluated success=$success debugger=$debuggerKind backend=$backend elements=$usedElements")

    private fun log(event: String) {
        logged += event
        LOG.info(event)
    }

    enum class DebuggerKind { GDB, LLDB, Unknown }
}
