/*
 * Runs two checks on each element. First, the value of a `let` or constant is checked against its
 * written type. Then, for a function with a return type, the tail of its body is checked against
 * that type. Findings carry the checker's message and are registered on the expression;
 * RsExperimentalTypeCheckInspection inherits all of this.
 */
package org.ixbetec.ide.inspections

import com.intellij.codeInspection.ProblemsHolder
import com.intellij.psi.PsiElement
import org.ixbetec.lang.core.psi.RsBlock
import org.ixbetec.lang.core.psi.RsElementTypes
import org.ixbetec.lang.core.psi.RsExpr
import org.ixbetec.lang.core.psi.RsExprStmt
import org.ixbetec.lang.core.psi.RsFunction
import org.ixbetec.lang.core.psi.RsTypeReference
import org.ixbetec.lang.core.psi.ext.RsElement
import org.ixbetec.lang.core.psi.ext.elementType
import org.ixbetec.lang.core.types.infer.RsTypeChecker

/**
 * Values of a `let`, a constant or a function's tail that do not match the type written for them.
 */
open class RsTypeCheckInspection : RsLocalInspectionTool() {
    override fun check(element: PsiElement, holder: ProblemsHolder) {
        typeAndValue(element)?.let { (type, value) ->
            RsTypeChecker.mismatch(type, value)?.let { holder.registerProblem(value!!, it) }
        }
        if (element !is RsFunction) return
        // Without `->` there is nothing to compare.
        val type = element.retType?.children?.filterIsInstance<RsTypeReference>()?.firstOrNull() ?: return
        val body = element.children.filterIsInstance<RsBlock>().firstOrNull() ?: return
        // The last expression child of the body is taken as its tail.
        val tail = body.children.filterIsInstance<RsExpr>().lastOrNull()
        if (tail != null) {
            RsTypeChecker.mismatch(type, tail)?.let { holder.registerProblem(tail, it) }
            // With a tail, the semicolon case below does not apply.
            return
        }
        // A block ending with `literal;` has type (): the semicolon is to blame.
        val last = body.children.lastOrNull { it is RsElement } as? RsExprStmt ?: return
        val semicolon = last.lastChild?.takeIf { it.elementType == RsElementTypes.SEMICOLON } ?: return
        // Only literals are blamed, and `()` is compared by text: `fn f() -> i32 { 1; }` has no
        // tail, ends in `1;`, and is reported at the `;`.
        if (RsTypeChecker.literalType(last.expr) != null && type.text != "()") {
            holder.registerProblem(semicolon, "mismatched types: expected `${type.text}`, found `()`")
        }
    }
}
