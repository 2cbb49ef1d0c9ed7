/*
 * Checks the first segment of each path expression against the names visible at it. Those are the
 * earlier bindings of its function, named items and module or crate declarations anywhere in the
 * file, imported names, and a fixed prelude. An unknown name is reported, with an import fix when
 * other project files have module items of that name. useNames is shared with the
 * unresolved-method check.
 */
package org.ixbetec.ide.inspections

import com.intellij.codeInspection.ProblemsHolder
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.SyntaxTraverser
import com.intellij.psi.util.parentsOfType
import org.ixbetec.ide.inspections.import_.AutoImportFix
import org.ixbetec.lang.core.psi.RsElementTypes
import org.ixbetec.lang.core.psi.RsFunction
import org.ixbetec.lang.core.psi.RsPatBinding
import org.ixbetec.lang.core.psi.RsPathExpr
import org.ixbetec.lang.core.psi.RsUseSpeck
import org.ixbetec.lang.core.psi.ext.RsNamedElement
import org.ixbetec.lang.core.psi.ext.elementType
import org.ixbetec.lang.core.psi.ext.startOffset

/**
 * A path whose first segment names nothing visible: no binding before it in its function, no item or
 * import of its file, nothing of the prelude.
 */
open class RsUnresolvedPathInspection : RsLocalInspectionTool() {
    override fun check(element: PsiElement, holder: ProblemsHolder) {
        if (element !is RsPathExpr) return
        // Only an identifier first child is checked; keywords such as `self` or `crate` lex as
        // their own types and are skipped.
        val name = element.path.firstChild?.takeIf { it.elementType == RsElementTypes.IDENTIFIER } ?: return
        if (name.text in visibleNames(element)) return
        // Pattern bindings are left out of the fix's candidates.
        val fix = AutoImportFix.create(element) { it.name == name.text && it !is RsPatBinding }
        holder.registerProblem(name, "Unresolved reference: `${name.text}`", *listOfNotNull(fix).toTypedArray())
    }

    companion object {
        private val PRELUDE = setOf("Some", "None", "Ok", "Err", "Option", "Result", "Vec", "String", "Box", "drop",
            "Default", "From", "Into", "Iterator", "ToString", "std", "core", "alloc", "i8", "i16", "i32", "i64",
            "i128", "isize", "u8", "u16", "u32", "u64", "u128", "usize", "f32", "f64", "bool", "char", "str")
        private val NAMED = setOf(RsElementTypes.MOD_DECL_ITEM, RsElementTypes.EXTERN_CRATE_ITEM)

        private fun visibleNames(context: PsiElement): Set<String> {
            // Outside a function, no bindings count.
            val function = context.parentsOfType<RsFunction>().firstOrNull()
            // Any binding earlier in the function counts, whatever block it is in. In `let x = 1;
            // x` it counts; in `x; let x = 1;` it does not.
            val bindings = function?.let { SyntaxTraverser.psiTraverser(it) }
                ?.filter { it is RsPatBinding && it.startOffset < context.startOffset }.orEmpty()
            // Pattern bindings count only through the function rule above.
            val items = SyntaxTraverser.psiTraverser(context.containingFile).filter { it is RsNamedElement && it !is RsPatBinding || it.elementType in NAMED }
            return (bindings + items).mapNotNull { lastIdentifier(it) }.toSet() + useNames(context.containingFile) + PRELUDE
        }

        /**
         * The text of the last direct identifier child; null if there is none.
         */
        private fun lastIdentifier(element: PsiElement?): String? = element?.children?.lastOrNull { it.elementType == RsElementTypes.IDENTIFIER }?.text

        /** What the file's imports bring in: the alias, or the last segment of the path. */
        fun useNames(file: PsiFile): Set<String> = SyntaxTraverser.psiTraverser(file).filterIsInstance<RsUseSpeck>()
            .mapNotNull { speck -> lastIdentifier(speck) ?: lastIdentifier(speck.children.firstOrNull { it.elementType == RsElementTypes.PATH }) }
            .toSet()
    }
}
