/*
 * Pairs an outcome with the backend that produced it, so the backend stays known even when the
 * evaluation failed.
 */
package org.ixbetec.debugger.lang

import com.jetbrains.cidr.execution.debugger.evaluation.CidrEvaluatedValue
import org.ixbetec.debugger.lang.RsEvaluator.EvaluationBackend

/**
 * The outcome of an evaluation with the backend that produced it.
 */
sealed class RsEvaluatedValue {
    abstract val backend: EvaluationBackend

    data class Success(val value: CidrEvaluatedValue, override val backend: EvaluationBackend) : RsEvaluatedValue()

    data class Failure(val exception: Throwable, override val backend: EvaluationBackend) : RsEvaluatedValue()

    /**
     * Gives the value, or rethrows the stored exception as is.
     */
    fun unwrapOrThrow(): CidrEvaluatedValue = when (this) {
        is Success -> value
        is Failure -> throw exception
    }
}
