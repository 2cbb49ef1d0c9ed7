/*
 * Adapts Rust type-check inspection results for suggestion checking. Problems anchored on one
 * element inside an expression statement, or on a semicolon, are downgraded to acceptable. All
 * other problems use the base mapping.
 */
package com.jetbrains.rust.inline.completion

import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.ml.inline.completion.features.correctness.CorrectnessError
import com.intellij.ml.inline.completion.features.correctness.Severity
import org.ixbetec.ide.inspections.RsExperimentalTypeCheckInspection
import org.ixbetec.ide.inspections.RsTypeCheckInspection
import org.ixbetec.lang.core.psi.RsElementTypes
import org.ixbetec.lang.core.psi.RsExprStmt
import org.ixbetec.lang.core.psi.ext.elementType

class RsTypeCheckInspectionBasedChecker(experimental: Boolean) : RsInspectionBasedChecker(
    if (experimental) RsExperimentalTypeCheckInspection() else RsTypeCheckInspection(),
    experimental = experimental
) {
    override fun mapProblemDescriptor(
        offset: Int,
        suggestion: String,
        descriptor: ProblemDescriptor
    ): CorrectnessError? {
        // Problems anchored on a single expression statement or semicolon are only reported as acceptable
        val singleAnchor = descriptor.startElement.takeIf { it == descriptor.endElement }
        // An anchor with different start and end elements makes singleAnchor null, so both checks
        // fail and the base mapping applies.
        val isExprStmt = singleAnchor?.parent is RsExprStmt
        val isSemicolon = singleAnchor?.elementType == RsElementTypes.SEMICOLON
        if (!isExprStmt && !isSemicolon) return super.mapProblemDescriptor(offset, suggestion, descriptor)

        // A problem whose location lies outside the suggestion is dropped.
        val range = descriptor.getLocationInSuggestion(offset, suggestion) ?: return null
        // The message is the inspection's tool id rather than the descriptor's own description.
        return CorrectnessError(range, Severity.ACCEPTABLE, toolWrapper.id)
    }
}
