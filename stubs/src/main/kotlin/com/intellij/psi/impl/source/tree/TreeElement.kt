// Stand-in for the host's tree: composite and leaf elements that are their own ASTNode, whitespace, comment and error leaves.
package com.intellij.psi.impl.source.tree

import com.intellij.lang.ASTNode
import com.intellij.lang.Language
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.psi.*
import com.intellij.psi.tree.IElementType

abstract class TreeElement(override val elementType: IElementType) : UserDataHolderBase(), PsiElement, ASTNode {
    internal var parentNode: CompositePsiElement? = null
    internal var index = 0
    /**
     * These are absolute offsets into the file's text and stay fixed once the tree is built,
     * unlike the host, which keeps offsets relative to the parent and shifts them on edits.
     */
    internal var start = 0
    internal var end = 0
    internal open val kids: List<TreeElement> get() = emptyList()

    override val node: ASTNode get() = this
    override val psi: PsiElement get() = this
    override val parent: PsiElement? get() = parentNode
    override val children: Array<PsiElement> get() = kids.toTypedArray()
    override val firstChild: PsiElement? get() = kids.firstOrNull()
    override val lastChild: PsiElement? get() = kids.lastOrNull()
    override val nextSibling: PsiElement? get() = parentNode?.kids?.getOrNull(index + 1)
    override val prevSibling: PsiElement? get() = parentNode?.kids?.getOrNull(index - 1)
    override val textRange: TextRange get() = TextRange(start, end)
    override val startOffsetInParent: Int get() = start - (parentNode?.start ?: start)
    override val textLength: Int get() = end - start
    override val text: String get() = containingFile.viewProvider.text.subSequence(start, end).toString()
    override val containingFile: PsiFile get() = generateSequence(this) { it.parentNode }.last() as PsiFile
    override val project: Project get() = containingFile.project
    override val language: Language get() = containingFile.language
    override val manager: PsiManager get() = containingFile.manager
    override val isValid: Boolean get() = containingFile.isValid

    override fun accept(visitor: PsiElementVisitor) = visitor.visitElement(this)
    override fun acceptChildren(visitor: PsiElementVisitor) = kids.forEach { it.accept(visitor) }

    override fun findElementAt(offset: Int): PsiElement? {
        val at = start + offset
        if (at < start || at >= end) return null
        var e: TreeElement = this
        while (true) e = e.kids.firstOrNull { at >= it.start && at < it.end } ?: return e
    }

    override fun findChildByType(type: IElementType): ASTNode? = kids.firstOrNull { it.elementType == type }
    override fun toString(): String = elementType.toString()
}

open class LeafPsiElement(type: IElementType) : TreeElement(type)

open class CompositePsiElement(type: IElementType) : TreeElement(type) {
    private val kidList = ArrayList<TreeElement>()
    override val kids: List<TreeElement> get() = kidList

    /**
     * Appending is the only change a tree can take here; unlike the host, children cannot be
     * inserted, replaced or removed.
     */
    internal fun add(child: TreeElement) {
        child.parentNode = this
        child.index = kidList.size
        kidList += child
    }
}

class PsiWhiteSpaceImpl(type: IElementType) : LeafPsiElement(type), PsiWhiteSpace
class PsiCommentImpl(type: IElementType) : LeafPsiElement(type), PsiComment
class PsiErrorElementImpl(override val errorDescription: String) : CompositePsiElement(TokenType.ERROR_ELEMENT), PsiErrorElement
