// Stand-in for the host's PSI interfaces: PsiElement, PsiFile, the leaf kinds, PsiReference, visitors, TokenType.
package com.intellij.psi

import com.intellij.lang.ASTNode
import com.intellij.lang.Language
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.search.SearchScope
import com.intellij.psi.tree.IElementType

interface PsiElement : UserDataHolder {
    val node: ASTNode
    val parent: PsiElement?
    val children: Array<PsiElement>
    val firstChild: PsiElement?
    val lastChild: PsiElement?
    val nextSibling: PsiElement?
    val prevSibling: PsiElement?
    val textRange: TextRange
    val startOffsetInParent: Int
    val textLength: Int
    val text: String
    val containingFile: PsiFile
    val project: Project
    val language: Language
    val manager: PsiManager
    val isValid: Boolean
    val reference: PsiReference? get() = null
    val useScope: SearchScope get() = GlobalSearchScope.projectScope(project)
    /** Where names in the element are resolved from: the parent, or a code fragment's context. */
    val context: PsiElement? get() = parent

    fun accept(visitor: PsiElementVisitor)
    fun acceptChildren(visitor: PsiElementVisitor)
    /** The leaf at [offset], relative to this element's start. */
    fun findElementAt(offset: Int): PsiElement?
}

interface PsiFile : PsiElement {
    val viewProvider: FileViewProvider
    /** Null for a file made from text. */
    val virtualFile: VirtualFile?
    val originalFile: PsiFile
}

interface PsiWhiteSpace : PsiElement
interface PsiComment : PsiElement

interface PsiErrorElement : PsiElement {
    val errorDescription: String
}

interface PsiReference {
    fun resolve(): PsiElement?
}

open class PsiElementVisitor {
    open fun visitElement(element: PsiElement) {}
    open fun visitFile(file: PsiFile) = visitElement(file)
}

/** What a file's tree is made from: the file (null for text), its text and type. */
class FileViewProvider(val manager: PsiManager, val virtualFile: VirtualFile?, val text: CharSequence, val fileType: LanguageFileType)

object TokenType {
    @JvmField
    val WHITE_SPACE = IElementType("WHITE_SPACE", null)
    @JvmField
    val BAD_CHARACTER = IElementType("BAD_CHARACTER", null)
    @JvmField
    val ERROR_ELEMENT = IElementType("ERROR_ELEMENT", null)
}
