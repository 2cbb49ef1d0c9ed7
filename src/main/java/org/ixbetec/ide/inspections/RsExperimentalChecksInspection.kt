package org.ixbetec.ide.inspections

import com.intellij.codeInspection.ProblemsHolder
import com.intellij.psi.PsiElement
import org.ixbetec.lang.core.types.infer.RsTypeChecker

/**
 * Integer literals that do not fit the integer type written for them.
 */
class RsExperimentalChecksInspection : RsLocalInspectionTool() {
    override val useInFullLine: AutoApplicabilityForFullLine get() = AutoApplicabilityForFullLine.AutoApplicable

    override fun check(element: PsiElement, holder: ProblemsHolder) {
        val (type, value) = typeAndValue(element) ?: return
        RsTypeChecker.overflow(type, value)?.let { holder.registerProblem(value!!, it) }
    }
}
