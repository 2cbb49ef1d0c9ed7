/*
 * Reports method calls whose name it cannot find, trying the cheap checks first. It looks at a
 * fixed list of common names, then at any trait or impl in the same file, then at inherent impls
 * or imported traits in the project's other files. If all of these fail, the name is reported with
 * an import fix listing the traits elsewhere that declare the method.
 */
package org.ixbetec.ide.inspections

import com.intellij.codeInspection.ProblemsHolder
import com.intellij.psi.PsiElement
import com.intellij.psi.SyntaxTraverser
import org.ixbetec.ide.inspections.import_.AutoImportFix
import org.ixbetec.lang.core.psi.RsElementTypes
import org.ixbetec.lang.core.psi.RsFunction
import org.ixbetec.lang.core.psi.RsImplItem
import org.ixbetec.lang.core.psi.RsTraitItem
import org.ixbetec.lang.core.psi.ext.RsTraitOrImpl
import org.ixbetec.lang.core.psi.ext.elementType

/**
 * A method call whose name no impl or trait of its file declares, nor an inherent impl or imported trait of
 * another file of the project, nor the common methods of the standard library.
 */
open class RsUnresolvedMethodInspection : RsLocalInspectionTool() {
    override fun check(element: PsiElement, holder: ProblemsHolder) {
        if (element.elementType != RsElementTypes.METHOD_CALL_EXPR) return
        val name = element.node.findChildByType(RsElementTypes.IDENTIFIER)?.psi ?: return
        val file = element.containingFile
        // A match in any trait or impl of the file counts, whatever the receiver's type.
        if (name.text in COMMON || SyntaxTraverser.psiTraverser(file).any { it is RsTraitOrImpl && name.text in methods(it) }) return
        val imported = RsUnresolvedPathInspection.useNames(file)
        val elsewhere = AutoImportFix.otherProjectFiles(element).flatMap { SyntaxTraverser.psiTraverser(it).filterIsInstance<RsTraitOrImpl>() }
        // `&&` binds tighter than `||`. An impl without a trait resolves the call, and so does a
        // trait whose name this file imports, e.g. through `use crate::m::Tr;`.
        if (elsewhere.any { name.text in methods(it) && (it is RsImplItem && it.traitRef == null || it is RsTraitItem && it.name in imported) }) return
        val fix = AutoImportFix.create(element) { it is RsTraitItem && name.text in methods(it) }
        // The spread passes zero or one fix.
        holder.registerProblem(name, "Unresolved reference: `${name.text}`", *listOfNotNull(fix).toTypedArray())
    }

    companion object {
        private val COMMON = setOf("clone", "to_string", "to_owned", "into", "iter", "iter_mut", "into_iter", "map",
            "filter", "collect", "unwrap", "expect", "unwrap_or", "len", "is_empty", "push", "pop", "insert", "remove",
            "get", "contains", "as_str", "as_ref", "eq", "cmp", "next", "parse", "trim", "split", "chars", "join", "ok")

        /**
         * Names of the functions directly under the members; an owner without members gives none.
         */
        private fun methods(owner: RsTraitOrImpl) = owner.members?.children.orEmpty().filterIsInstance<RsFunction>().map { it.name }
    }
}
