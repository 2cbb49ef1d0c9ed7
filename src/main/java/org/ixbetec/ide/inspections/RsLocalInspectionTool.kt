/*
 * Base for the plugin's local inspections. Its visitor hands each visited element, with the
 * problems holder, to the subclass's check. typeAndValue gives subclasses the written type and the
 * value of `let`s and constants.
 */
package org.ixbetec.ide.inspections

import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import org.ixbetec.lang.core.psi.RsConstant
import org.ixbetec.lang.core.psi.RsElementTypes
import org.ixbetec.lang.core.psi.RsExpr
import org.ixbetec.lang.core.psi.RsTypeReference
import org.ixbetec.lang.core.psi.ext.elementType

abstract class RsLocalInspectionTool : LocalInspectionTool() {
    /**
     * Off by default; subclasses opt in by overriding this.
     */
    open val useInFullLine: AutoApplicabilityForFullLine get() = AutoApplicabilityForFullLine.NotApplicable

    /**
     * isOnTheFly is not used, so checks behave the same in the editor and in batch runs.
     */
    override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor = object : PsiElementVisitor() {
        override fun visitElement(element: PsiElement) = check(element, holder)
    }

    /** Called for every element of the file. */
    protected abstract fun check(element: PsiElement, holder: ProblemsHolder)

    /** The written type and the value of a `let` or a constant, each null when missing. */
    protected fun typeAndValue(element: PsiElement): Pair<RsTypeReference?, RsExpr?>? = when {
        element is RsConstant -> element.typeReference to element.expr
        // A `let` takes the first type reference and the first expression among its direct
        // children: `let x: u8 = 300;` gives `u8` and `300`, and `let x = 1;` gives a null type.
        element.elementType == RsElementTypes.LET_DECL ->
            element.children.filterIsInstance<RsTypeReference>().firstOrNull() to element.children.filterIsInstance<RsExpr>().firstOrNull()
        else -> null
    }
}
