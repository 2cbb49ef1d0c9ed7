/*
 * Models the result of one debugger evaluation, split by how it was made: LLDB evaluating the
 * expression text, or LLDB running MIR built from it. MIR failures are typed by the point where
 * that path stopped.
 */
package org.ixbetec.debugger.lang

import com.jetbrains.cidr.execution.debugger.backend.DebuggerEvaluationException
import com.jetbrains.cidr.execution.debugger.backend.LLValue
import org.ixbetec.debugger.lang.RsEvaluator.LldbEvaluationErrorReason
import org.ixbetec.debugger.lang.RsEvaluator.MirEvalContextRetrievalError
import org.ixbetec.lang.core.mir.MirBuildEvent
import org.ixbetec.lang.core.mir.lldb.MirLldbException

/**
 * What one evaluation gave: LLDB evaluated the expression text itself, or the MIR made from it.
 */
sealed class EvaluationResult {

    sealed class LldbBased : EvaluationResult() {
        data class Success(val value: LLValue) : LldbBased()
        /**
         * Any Throwable, unlike the typed failures of the MIR side.
         */
        data class Failure(val exception: Throwable) : LldbBased()
    }

    sealed class MirBased : EvaluationResult() {
        data class Success(val value: LLValue) : MirBased()

        /**
         * One case for each point where the MIR path can stop; Unknown is for a failure that fits
         * none of them.
         */
        sealed class Failure : MirBased() {
            data class ContextRetrievalError(val error: MirEvalContextRetrievalError) : Failure()
            data class MirBuildingError(val mirBuildResult: MirBuildEvent) : Failure()
            data class MirTransformError(val transformationReason: MirLldbException.TransformationReason) : Failure()
            /**
             * The check refused the transformed code; [message] explains why, beside the typed
             * reason.
             */
            data class MirVerificationDeclined(
                val reason: MirLldbException.VerificationReason,
                val message: String
            ) : Failure()
            data class LldbEvaluationError(
                val exception: DebuggerEvaluationException,
                val reason: LldbEvaluationErrorReason
            ) : Failure()
            data object Unknown : Failure()
        }
    }
}
