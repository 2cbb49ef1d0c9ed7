// Stand-in for the host's caret and mouse events, their listeners and the EditorEventMulticaster of all editors.
package com.intellij.openapi.editor.event

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CopyOnWriteArrayList

class CaretEvent(val editor: Editor, val caret: Caret?)

interface CaretListener {
    fun caretPositionChanged(event: CaretEvent) {}
}

class EditorMouseEvent(val editor: Editor, val offset: Int)

interface EditorMouseMotionListener {
    fun mouseMoved(e: EditorMouseEvent) {}
}

class EditorEventMulticaster : CaretListener, EditorMouseMotionListener {
    private val caretListeners = CopyOnWriteArrayList<CaretListener>()
    private val mouseListeners = CopyOnWriteArrayList<EditorMouseMotionListener>()

    fun addCaretListener(listener: CaretListener, parent: Disposable) = add(caretListeners, listener, parent)
    fun addEditorMouseMotionListener(listener: EditorMouseMotionListener, parent: Disposable) = add(mouseListeners, listener, parent)

    override fun caretPositionChanged(event: CaretEvent) = caretListeners.forEach { it.caretPositionChanged(event) }
    /**
     * Nothing in this stub produces mouse events, so mouseMoved runs only when called directly,
     * whereas IntelliJ reports mouse moves over any editor.
     */
    override fun mouseMoved(e: EditorMouseEvent) = mouseListeners.forEach { it.mouseMoved(e) }

    private fun <L> add(listeners: MutableList<L>, listener: L, parent: Disposable) {
        listeners.add(listener)
        Disposer.register(parent) { listeners.remove(listener) }
    }
}
