/*
 * For each `let` or constant that has a value, asks the trait solver for the output type of that
 * value's operator. It reports the value when that output does not coerce to the written type.
 */
package org.ixbetec.ide.inspections

import com.intellij.codeInspection.ProblemsHolder
import com.intellij.psi.PsiElement
import org.ixbetec.lang.core.types.infer.RsTraitSolver
import org.ixbetec.lang.core.types.infer.RsTypeChecker

/**
 * An operator's `Output` that is not the type written for the value it gives.
 */
class RsAssociatedTypeMismatchInspection : RsLocalInspectionTool() {
    override val useInFullLine: AutoApplicabilityForFullLine get() = AutoApplicabilityForFullLine.AutoApplicable

    override fun check(element: PsiElement, holder: ProblemsHolder) {
        val (type, value) = typeAndValue(element) ?: return
        val output = value?.let(RsTraitSolver::outputType) ?: return
        // Without a written type nothing is reported; the comparison uses the type's source text.
        val expected = type?.text ?: return
        if (!RsTypeChecker.coerces(output, expected)) {
            holder.registerProblem(value, "type mismatch resolving `Output == $expected`: found `$output`")
        }
    }
}
