// Stand-in for the host's SyntaxTraverser: every element of a tree in document order, optionally within a range.
package com.intellij.psi

import com.intellij.openapi.util.TextRange

class SyntaxTraverser private constructor(private val root: PsiElement, private val range: TextRange?) : Iterable<PsiElement> {
    fun onRange(range: TextRange): SyntaxTraverser = SyntaxTraverser(root, range)

    override fun iterator(): Iterator<PsiElement> = walk(root).iterator()

    private fun walk(e: PsiElement): Sequence<PsiElement> =
        if (range != null && !e.textRange.intersects(range)) emptySequence()
        else sequenceOf(e) + e.children.asSequence().flatMap(::walk)

    companion object {
        @JvmStatic
        fun psiTraverser(root: PsiElement): SyntaxTraverser = SyntaxTraverser(root, null)
    }
}
