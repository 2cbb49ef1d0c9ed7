// Stand-in for the host's PsiFileImpl: the root of a file's tree.
package com.intellij.psi.impl.source

import com.intellij.lang.Language
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.*
import com.intellij.psi.impl.source.tree.CompositePsiElement
import com.intellij.psi.tree.IElementType

/**
 * The file is its own tree node here, unlike the host, where PsiFileImpl keeps a separate
 * FileElement as its node.
 */
abstract class PsiFileImpl(type: IElementType, override val viewProvider: FileViewProvider) : CompositePsiElement(type), PsiFile {
    private var original: PsiFile? = null
    /** False once the file was parsed again. */
    override var isValid: Boolean = true
    override var originalFile: PsiFile
        get() = original ?: this
        set(value) {
            original = value
        }

    override val virtualFile: VirtualFile? get() = viewProvider.virtualFile
    override val containingFile: PsiFile get() = this
    override val manager: PsiManager get() = viewProvider.manager
    override val project: Project get() = manager.project
    override val language: Language get() = viewProvider.fileType.language
    override val text: String get() = viewProvider.text.toString()

    override fun accept(visitor: PsiElementVisitor) = visitor.visitFile(this)
}
