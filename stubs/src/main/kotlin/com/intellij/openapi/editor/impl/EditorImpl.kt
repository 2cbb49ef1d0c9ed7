// Stand-in for the host's EditorImpl: the one editor implementation, disposed when released.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.*
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.markup.MarkupModel
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.*
import javax.swing.JPanel

class EditorImpl(override val document: Document, override val project: Project?) : UserDataHolderBase(), Editor {
    val disposable: Disposable = Disposer.newDisposable()
    override val caretModel = CaretModel(this)
    override val markupModel = MarkupModel()
    override val inlayModel = InlayModel(this)
    override val colorsScheme get() = EditorColorsManager.getInstance().globalScheme
    /**
     * An empty JPanel that paints nothing, unlike IntelliJ's editor component, which renders the
     * document text.
     */
    override val component by lazy { JPanel() }
    override val isDisposed get() = Disposer.isDisposed(disposable)
    override val virtualFile get() = FileDocumentManager.getInstance().getFile(document)
}
