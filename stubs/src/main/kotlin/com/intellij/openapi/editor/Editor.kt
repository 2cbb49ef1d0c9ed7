// Stand-in for the host's Editor, its caret and inlay models, and EditorFactory.
package com.intellij.openapi.editor

import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.event.*
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.editor.markup.*
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.*
import com.intellij.openapi.vfs.VirtualFile
import java.awt.*
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent

interface Editor : UserDataHolder {
    val document: Document
    val project: Project?
    val caretModel: CaretModel
    val markupModel: MarkupModel
    val inlayModel: InlayModel
    val colorsScheme: EditorColorsScheme
    val component: JComponent
    val isDisposed: Boolean
    val virtualFile: VirtualFile?
}

class Caret(val editor: Editor) {
    @Volatile
    var offset: Int = 0
        private set
    var selectionRange: TextRange = TextRange.EMPTY_RANGE
        private set

    fun setSelection(startOffset: Int, endOffset: Int) {
        selectionRange = TextRange(startOffset, endOffset)
    }

    fun moveToOffset(offset: Int) {
        if (offset == this.offset) return
        this.offset = offset
        EditorFactory.getInstance().eventMulticaster.caretPositionChanged(CaretEvent(editor, this))
    }
}

data class VisualPosition(val line: Int, val column: Int)

class CaretModel(private val editor: Editor) {
    private val carets = CopyOnWriteArrayList(listOf(Caret(editor)))
    val allCarets: List<Caret> get() = carets.toList()
    val primaryCaret: Caret get() = carets.first()
    val offset: Int get() = primaryCaret.offset

    fun moveToOffset(offset: Int) = primaryCaret.moveToOffset(offset)

    /**
     * This stub never returns null and always adds a caret, even where one already sits at that
     * position, where IntelliJ returns null; the column is added to the line start as a plain
     * offset.
     */
    fun addCaret(pos: VisualPosition): Caret? =
        Caret(editor).also { carets.add(it); it.moveToOffset(editor.document.getLineStartOffset(pos.line) + pos.column) }
}

interface EditorCustomElementRenderer {
    fun calcWidthInPixels(inlay: Inlay<*>): Int

    fun paint(inlay: Inlay<*>, g: Graphics, targetRegion: Rectangle, textAttributes: TextAttributes) {}
}

class Inlay<T : EditorCustomElementRenderer>(val editor: Editor, val offset: Int, val renderer: T) : com.intellij.openapi.Disposable {
    override fun dispose() {
        editor.inlayModel.inlays.remove(this)
    }
}

class InlayModel(private val editor: Editor) {
    internal val inlays = CopyOnWriteArrayList<Inlay<*>>()

    /**
     * relatesToPrecedingText is ignored and the result is never null in this stub.
     */
    fun <T : EditorCustomElementRenderer> addAfterLineEndElement(offset: Int, relatesToPrecedingText: Boolean, renderer: T): Inlay<T>? =
        Inlay(editor, offset, renderer).also { inlays.add(it) }

    fun getAfterLineEndElementsInRange(startOffset: Int, endOffset: Int): List<Inlay<*>> =
        inlays.filter { it.offset in startOffset..endOffset }
}

object EditorFactory {
    private val editors = CopyOnWriteArrayList<Editor>()
    val eventMulticaster = EditorEventMulticaster()
    val allEditors: Array<Editor> get() = editors.toTypedArray()

    fun createEditor(document: Document, project: Project?): Editor = EditorImpl(document, project).also { editors.add(it) }

    fun releaseEditor(editor: Editor) {
        editors.remove(editor)
        Disposer.dispose((editor as EditorImpl).disposable)
    }

    fun getEditors(document: Document): Array<Editor> = editors.filter { it.document === document }.toTypedArray()

    @JvmStatic
    fun getInstance(): EditorFactory = this
}
