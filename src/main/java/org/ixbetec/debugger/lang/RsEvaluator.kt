/*
 * Evaluates debugger expressions for a Rust stack frame, either by passing the text straight to
 * the debugger driver or by first translating it to MIR through MirLldbBridge and sending that
 * translation to the driver. doEvaluate asks evaluateExpression for a typed EvaluationResult and
 * turns it into an RsEvaluatedValue tagged with the backend that produced it. When MIR fails, it
 * may fall back to native evaluation, and it records usage statistics before unwrapping the value.
 * MIR translation reads PSI, so it runs in a non-blocking read action whose future is joined on
 * the calling thread. Failures stay as typed variants so each specific cause can be reported to
 * the usage collector.
 */
package org.ixbetec.debugger.lang

import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.registry.Registry
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.util.concurrency.AppExecutorUtil
import com.intellij.util.concurrency.NonUrgentExecutor
import com.intellij.xdebugger.XExpression
import com.intellij.xdebugger.XSourcePosition
import com.jetbrains.cidr.execution.debugger.CidrEvaluator
import com.jetbrains.cidr.execution.debugger.CidrStackFrame
import com.jetbrains.cidr.execution.debugger.backend.DebuggerDriver
import com.jetbrains.cidr.execution.debugger.backend.DebuggerEvaluationException
import com.jetbrains.cidr.execution.debugger.backend.LLValue
import com.jetbrains.cidr.execution.debugger.backend.gdb.GDBDriver
import com.jetbrains.cidr.execution.debugger.backend.lldb.LLDBDriver
import com.jetbrains.cidr.execution.debugger.evaluation.CidrEvaluatedValue
import java.util.concurrent.Callable
import org.jetbrains.concurrency.asCompletableFuture
import org.ixbetec.debugger.lang.RsEvaluator.EvaluationBackend.MIR
import org.ixbetec.debugger.lang.RsEvaluator.EvaluationBackend.Native
import org.ixbetec.debugger.lang.RsEvaluator.EvaluationBackend.NativeAsFallback
import org.ixbetec.debugger.statistics.RsDebuggerUsageCollector
import org.ixbetec.debugger.statistics.RsDebuggerUsageCollector.DebuggerKind
import org.ixbetec.lang.core.mir.MirBuildEvent
import org.ixbetec.lang.core.mir.lldb.MirLldbBridge
import org.ixbetec.lang.core.mir.lldb.MirLldbException
import org.ixbetec.lang.core.psi.RsDebuggerExpressionCodeFragment
import org.ixbetec.lang.core.psi.RsPatBinding
import org.ixbetec.lang.core.psi.RsPathExpr
import org.ixbetec.lang.core.psi.ext.RsElement
import org.ixbetec.openapiext.toPsiFile
import org.ixbetec.stdext.RsResult
import org.ixbetec.stdext.RsResult.Err
import org.ixbetec.stdext.RsResult.Ok

/**
 * Evaluator bound to one stack frame; myFrame supplies the process, thread and frame for every
 * driver call and for wrapping values.
 */
class RsEvaluator(frame: CidrStackFrame) : CidrEvaluator(frame) {

    /**
     * Returns the range of a path expression at [offset] that resolves to a binding,
     * or `null` if there is none.
     */
    override fun getExpressionRangeAtOffset(
        project: Project,
        document: Document,
        offset: Int,
        sideEffectsAllowed: Boolean
    ): TextRange? =
        runReadAction {
            // A document with no PSI file yields null from the read action, so no range is
            // offered.
            val file = document.toPsiFile(project) ?: return@runReadAction null
            findSuitableExpression(file, offset)?.textRange
        }

    private fun findSuitableExpression(file: PsiFile, offset: Int): PsiElement? {
        val element = file.findElementAt(offset) ?: return null
        // The non-strict lookup lets the leaf itself count, then climbs to the nearest enclosing
        // path expression.
        val expr = PsiTreeUtil.getParentOfType(element, RsPathExpr::class.java, false) ?: return null
        // The resolve result is only checked, not kept: a path that does not resolve, or resolves
        // to anything but an RsPatBinding, makes the whole lookup return null.
        expr.path.reference?.resolve() as? RsPatBinding ?: return null
        return expr
    }

    override fun doEvaluate(driver: DebuggerDriver, position: XSourcePosition?, expr: XExpression): CidrEvaluatedValue {
        val project = myFrame.process.project
        val evaluationResult = evaluateExpression(expr, project, driver, position)
        // Native results keep their success or failure as is, while a MIR success is wrapped here
        // with backend MIR.
        val result = when (evaluationResult) {
            is EvaluationResult.LldbBased ->
                evaluationResult.asRsEvaluatedValue(position, expr)
            is EvaluationResult.MirBased.Success ->
                RsEvaluatedValue.Success(evaluationResult.value.toCidrValue(position, expr), backend = MIR)
            is EvaluationResult.MirBased.Failure -> {
                // The MIR failure is always logged and reported before deciding between the
                // fallback and returning a MIR failure.
                LOG.warn("Failed to evaluate expression `${expr.expression}` with MIR: $evaluationResult")
                evaluationResult.reportToFus(project)
                // With this registry flag on, the same expression is retried natively and tagged
                // NativeAsFallback; otherwise the MIR failure's text becomes the exception
                // message.
                if (Registry.`is`("org.ixbetec.debugger.lang.fallback.to.native.evaluation")) {
                    doNativeEvaluation(driver, expr)
                        .asRsEvaluatedValue(position, expr, backend = NativeAsFallback)
                } else {
                    RsEvaluatedValue.Failure(
                        DebuggerEvaluationException("error=$evaluationResult", null),
                        backend = MIR,
                    )
                }
            }
        }
        // Usage statistics need a source position, so evaluations without one are not logged.
        if (position != null) {
            logEvaluatedElements(project, driver, expr, position, result is RsEvaluatedValue.Success, result.backend)
        }
        // Logging happens before unwrapping, so it runs for failed results as well as successful
        // ones.
        return result.unwrapOrThrow()
    }

    /**
     * Each failure variant passes only the field it carries to logMirEvaluationFailed; Unknown
     * carries nothing and logs with the project alone.
     */
    private fun EvaluationResult.MirBased.Failure.reportToFus(project: Project) {
        when (this) {
            is EvaluationResult.MirBased.Failure.ContextRetrievalError ->
                RsDebuggerUsageCollector.logMirEvaluationFailed(project, contextRetrievalError = error)
            is EvaluationResult.MirBased.Failure.MirBuildingError ->
                RsDebuggerUsageCollector.logMirEvaluationFailed(
                    project,
                    mirBuildResult.mirError,
                    mirBuildResult.mirIncomplete,
                    mirBuildResult.thirError,
                    mirBuildResult.thirIncomplete
                )
            is EvaluationResult.MirBased.Failure.MirTransformError ->
                RsDebuggerUsageCollector.logMirEvaluationFailed(project, mirTransformError = transformationReason)
            is EvaluationResult.MirBased.Failure.MirVerificationDeclined ->
                RsDebuggerUsageCollector.logMirEvaluationFailed(project, mirVerificationError = reason)
            is EvaluationResult.MirBased.Failure.LldbEvaluationError ->
                RsDebuggerUsageCollector.logMirEvaluationFailed(project, lldbError = reason)
            is EvaluationResult.MirBased.Failure.Unknown ->
                RsDebuggerUsageCollector.logMirEvaluationFailed(project)
        }
    }

    /**
     * Wraps a raw driver value with this frame's process and frame, using the typed expression
     * text as its expression.
     */
    private fun LLValue.toCidrValue(position: XSourcePosition?, expr: XExpression): CidrEvaluatedValue =
        CidrEvaluatedValue(this, myFrame.process, position, myFrame, expr.expression)

    private fun evaluateExpression(
        expr: XExpression,
        project: Project,
        driver: DebuggerDriver,
        position: XSourcePosition?
    ): EvaluationResult {
        // With the MIR registry flag off, every expression is evaluated natively.
        val isMirEvaluations = Registry.`is`("org.ixbetec.debugger.lang.evaluate.with.mir")
        return when {
            !isMirEvaluations -> doNativeEvaluation(driver, expr)
            // Text already starting with RUST_MIR_PREFIX is sent to the driver unchanged instead
            // of being translated again; for example, "x + 1" goes to MIR translation, while
            // "RustMir$..." goes straight to the driver.
            expr.expression.startsWith(RUST_MIR_PREFIX) -> doNativeEvaluation(driver, expr)
            else -> doMirEvaluation(project, driver, expr, position)
        }
    }

    private fun EvaluationResult.LldbBased.asRsEvaluatedValue(
        position: XSourcePosition?,
        expr: XExpression,
        backend: EvaluationBackend = Native
    ): RsEvaluatedValue = when (this) {
        is EvaluationResult.LldbBased.Success -> RsEvaluatedValue.Success(value.toCidrValue(position, expr), backend)
        is EvaluationResult.LldbBased.Failure -> RsEvaluatedValue.Failure(exception, backend)
    }

    /**
     * Every throwable from the driver, unchecked ones included, becomes a Failure value rather
     * than propagating, so doEvaluate can still tag and log it.
     */
    private fun doNativeEvaluation(driver: DebuggerDriver, expr: XExpression): EvaluationResult.LldbBased =
        try {
            val value = driver.evaluate(myFrame.thread, myFrame.frame, expr.expression)
            EvaluationResult.LldbBased.Success(value)
        } catch (e: Throwable) {
            EvaluationResult.LldbBased.Failure(e)
        }

    private fun contextRetrievalError(
        error: MirEvalContextRetrievalError
    ): EvaluationResult.MirBased.Failure =
        EvaluationResult.MirBased.Failure.ContextRetrievalError(error)

    private fun doMirEvaluation(
        project: Project,
        driver: DebuggerDriver,
        expr: XExpression,
        position: XSourcePosition?
    ): EvaluationResult.MirBased {
        // MIR translation needs a file and offset, so a missing position fails immediately with
        // NoPosition.
        if (position == null) return contextRetrievalError(MirEvalContextRetrievalError.NoPosition)
        val result = try {
            // PSI must be read under a read lock; the non-blocking read action runs on the
            // application executor, and join blocks this thread until the MIR text or a typed
            // failure is ready.
            ReadAction.nonBlocking<RsResult<String, EvaluationResult.MirBased.Failure>> {
                transformToMirAtPosition(project, expr, position)
            }.submit(AppExecutorUtil.getAppExecutorService()).asCompletableFuture().join()
        } catch (pce: ProcessCanceledException) {
            throw pce
        } catch (e: Throwable) {
            LOG.warn("Failed to transform PSI to MIR with an unexpected exception", e)
            return EvaluationResult.MirBased.Failure.Unknown
        }

        return when (result) {
            is RsResult.Ok -> {
                val mir = result.ok
                try {
                    // The prefixed MIR text goes through the same driver.evaluate call that native
                    // evaluation uses.
                    val value = driver.evaluate(myFrame.thread, myFrame.frame, mir)
                    EvaluationResult.MirBased.Success(value)
                } catch (exception: Throwable) {
                    // Only a DebuggerEvaluationException is parsed for a reason; any other
                    // throwable becomes Unknown.
                    LOG.warn("Failed to evaluate MIR with an unexpected exception", exception)
                    (exception as? DebuggerEvaluationException)?.asMirBasedFailure()
                        ?: EvaluationResult.MirBased.Failure.Unknown
                }
            }
            is RsResult.Err -> result.err
        }
    }

    private fun DebuggerEvaluationException.asMirBasedFailure(): EvaluationResult.MirBased.Failure.LldbEvaluationError {
        // The prefix is removed by length and the reason is read up to the first colon: "error:
        // DivisionByZero: at x" gives "DivisionByZero", which matches an enum name; a null message
        // gives Unknown and keeps the original exception.
        val reasonString = message?.drop(LLDB_ERROR_MESSAGE_PREFIX.length)
            ?.takeWhile { it != ':' } ?: return EvaluationResult.MirBased.Failure.LldbEvaluationError(
            this,
            LldbEvaluationErrorReason.Unknown
        )
        // An empty or unrecognised reason string matches no name and falls back to Unknown.
        val reason = LldbEvaluationErrorReason.values().find { it.name == reasonString }
            ?: LldbEvaluationErrorReason.Unknown
        // The replacement exception carries the message without the prefix, for example
        // "DivisionByZero: at x", and chains the original as its cause.
        val newException =
            DebuggerEvaluationException(message!!.drop(LLDB_ERROR_MESSAGE_PREFIX.length), fixedExpr)
        newException.initCause(this)
        return EvaluationResult.MirBased.Failure.LldbEvaluationError(
            newException,
            reason
        )
    }

    private fun transformToMirAtPosition(
        project: Project,
        expr: XExpression,
        position: XSourcePosition
    ): RsResult<String, EvaluationResult.MirBased.Failure> {
        // Each lookup step that fails returns its own MirEvalContextRetrievalError, so the
        // statistics show which step broke.
        val psiFile = position.file.toPsiFile(project) ?: run {
            LOG.warn("Failed to find a PSI file for position")
            return Err(contextRetrievalError(MirEvalContextRetrievalError.NoPsiFile))
        }
        val psiElement = psiFile.findElementAt(position.offset) ?: run {
            LOG.warn("Failed to find a PSI element at position")
            return Err(contextRetrievalError(MirEvalContextRetrievalError.NoPsiElement))
        }
        // The strict lookup starts from the leaf's parent, so the leaf token itself is never
        // chosen.
        val rsElement = PsiTreeUtil.getParentOfType(psiElement, RsElement::class.java, true) ?: run {
            LOG.warn("Failed to find an RS element for position")
            return Err(contextRetrievalError(MirEvalContextRetrievalError.NoRsElement))
        }

        // The typed text is parsed as a code fragment whose context is rsElement, so names resolve
        // as if written at the paused position; the second argument is passed as false.
        return when (val result = MirLldbBridge.transform(
            RsDebuggerExpressionCodeFragment(project, expr.expression, rsElement),
            false
        )) {
            is RsResult.Ok -> Ok(result.ok.wrapWithMirProtocol())
            is RsResult.Err -> {
                val err = result.err
                LOG.warn("Failed to transform PSI to MIR:\n${err.friendlyText}")
                // The when covers each of the three MirLldbException reasons, turning each into
                // the matching failure variant that reportToFus later reads.
                Err(
                    when (val e = err.reason) {
                        is MirLldbException.Reason.MirNotBuilt ->
                            EvaluationResult.MirBased.Failure.MirBuildingError(MirBuildEvent.getFrom(e.reason))
                        is MirLldbException.Reason.Transformation ->
                            EvaluationResult.MirBased.Failure.MirTransformError(e.reason)
                        is MirLldbException.Reason.VerificationDeclined ->
                            EvaluationResult.MirBased.Failure.MirVerificationDeclined(e.reason, e.message)
                    }
                )
            }
        }
    }

    private fun String.wrapWithMirProtocol(): String {
        // Marks generated text for the driver, e.g. "foo" becomes "RustMir$foo";
        // evaluateExpression checks the same prefix to route input.
        return "$RUST_MIR_PREFIX$this"
    }

    /**
     * This method logs to FUS all used elements that are participating in evaluation.
     */
    private fun logEvaluatedElements(
        project: Project,
        driver: DebuggerDriver,
        expr: XExpression,
        position: XSourcePosition,
        success: Boolean,
        backend: EvaluationBackend,
    ) {
        // The driver kind is computed before the asynchronous task, which only needs this enum and
        // not the driver.
        val debuggerKind = when (driver) {
            is GDBDriver -> DebuggerKind.GDB
            is LLDBDriver -> DebuggerKind.LLDB
            else -> DebuggerKind.Unknown
        }

        // Collection waits for smart mode, runs without blocking evaluation on the non-urgent
        // executor, and logEvaluated receives its result on the UI thread.
        ReadAction.nonBlocking(Callable {
            RsDebuggerUsageCollector.collectUsedElements(project, expr, position)
        }).inSmartMode(project).finishOnUiThread(ModalityState.defaultModalityState()) {
            RsDebuggerUsageCollector.logEvaluated(success, debuggerKind, backend, it)
        }.submit(NonUrgentExecutor.getInstance())
    }

    /**
     * Each value names the context lookup step in doMirEvaluation or transformToMirAtPosition that
     * failed before any MIR was built.
     */
    enum class MirEvalContextRetrievalError {
        NoPosition,
        NoPsiFile,

        NoPsiElement,
        NoRsElement
    }

    /**
     * Native means MIR was disabled or bypassed by the prefix, MIR means the MIR path produced the
     * result, and NativeAsFallback means native ran after a MIR failure.
     */
    enum class EvaluationBackend {
        Native, MIR, NativeAsFallback
    }

    /**
     * Reasons parsed from LLDB error messages of the form `error: <Reason>:...`.
     */
    enum class LldbEvaluationErrorReason {
        /**
         * asMirBasedFailure matches these values by exact, case-sensitive name, so renaming one
         * stops that reason from being recognised.
         */
        AdtTypeCreationError,

        BuiltinTypeNotFound,

        ChildAccessError,
        DivisionByZero,
        DowncastFail,

        ElementTypeMismatch,
        EmptyInput,
        ErrorOnNotOperation,

        FailedAssert,
        FailedAssertEval,
        FailedSwitchIntDiscr,

        IncorrectScalar,
        IntFromNonInt,
        InvalidAddress,
        InvalidElementType,
        InvalidEnumDiscriminant,
        InvalidIndex,
        InvalidState,

        NonAggregateChildAccess,
        NonAggregateIndexAccess,
        NonArrayIndexAccessError,
        NonArraySubsliceError,
        NonIntegralOperationWithOverflow,
        NonPointerDereferenceError,

        OutOfBoundsArg,
        OutOfBoundsBlock,
        OutOfBoundsFunc,
        OutOfBoundsIndexAccess,
        OutOfBoundsLocal,
        OutOfBoundsSubsliceAccess,

        RefTypeCreationError,

        StackOverflow,
        StuckEvaluation,

        TupleTypeCreationError,

        UnexpectedState,
        UnknownByteSize,
        FailedToExtractData,
        Unreachable,
        UnsupportedEmptyArray,
        UnsupportedFloatSemantics,
        UnsupportedFunction,
        UnsupportedMutability,
        UnsupportedNonScalarOperation,
        UnsupportedRefToTemporary,
        VariableNotFound,
        VariableNotResolved,
        /**
         * Unknown is used when the message is null or its reason text matches no other value.
         */
        Unknown
    }

    companion object {
        private val LOG = logger<RsEvaluator>()

        /**
         * Marks generated MIR text for the driver and, when found at the start of user input,
         * sends that input to native evaluation.
         */
        private const val RUST_MIR_PREFIX = "RustMir$"
        /**
         * Only the length of this prefix is used, to strip the start of driver error messages
         * before reading the reason.
         */
        private const val LLDB_ERROR_MESSAGE_PREFIX = "error: "
    }

}
