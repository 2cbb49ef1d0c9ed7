/*
 * Asks the trait solver about every visited element and reports the message it returns, if any, on
 * that element.
 */
package org.ixbetec.ide.inspections

import com.intellij.codeInspection.ProblemsHolder
import com.intellij.psi.PsiElement
import org.ixbetec.lang.core.types.infer.RsTraitSolver

/**
 * Operators whose operands have no implementation of the operator's trait.
 */
class RsExperimentalTraitObligationsInspection : RsLocalInspectionTool() {
    /**
     * Opts into unprompted use by full-line completion.
     */
    override val useInFullLine: AutoApplicabilityForFullLine get() = AutoApplicabilityForFullLine.AutoApplicable

    override fun check(element: PsiElement, holder: ProblemsHolder) {
        RsTraitSolver.unsatisfiedObligation(element)?.let { holder.registerProblem(element, it) }
    }
}
