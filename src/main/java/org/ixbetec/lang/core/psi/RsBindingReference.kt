package org.ixbetec.lang.core.psi

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiReference
import org.ixbetec.lang.core.psi.ext.elementType

/**
 * The reference of a path expression of one name: the binding of the nearest `let` before it, or of a
 * parameter of the function or closure around it. A code fragment is followed to its context.
 */
class RsBindingReference(private val path: RsPath) : PsiReference {

    override fun resolve(): RsPatBinding? {
        if (path.parent !is RsPathExpr) return null
        val name = path.children.singleOrNull()?.takeIf { it.elementType == RsElementTypes.IDENTIFIER }?.text ?: return null
        var element: PsiElement = path
        while (element !is RsFunction) {
            val parent = element.context ?: return null
            // A code fragment stopped in a block (between its statements) sees all of the block's `let`s.
            val last = if (element is PsiFile && parent is RsBlock) parent.lastChild else element.prevSibling
            generateSequence(last) { it.prevSibling }
                .filter { it.elementType == RsElementTypes.LET_DECL || it is RsValueParameterList }
                .firstNotNullOfOrNull { declaration -> bindings(declaration).firstOrNull { it.name == name } }
                ?.let { return it }
            element = parent
        }
        return null
    }

    /** The bindings a declaration makes: those of its patterns, not of its initializer or `else` block. */
    private fun bindings(element: PsiElement): Sequence<RsPatBinding> =
        if (element is RsExpr || element is RsBlock) emptySequence()
        else listOfNotNull(element as? RsPatBinding).asSequence() + element.children.asSequence().flatMap(::bindings)
}
