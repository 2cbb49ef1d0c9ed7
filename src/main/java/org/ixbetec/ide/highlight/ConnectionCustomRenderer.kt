package org.ixbetec.ide.highlight

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.markup.CustomHighlighterRenderer
import com.intellij.openapi.editor.markup.RangeHighlighter
import java.awt.Graphics

/**
 * Draws a connection: a bracket left of the text, one indent out, from the line of the highlighter's start
 * to the line of its end, with a branch to the line of the original error.
 */
object ConnectionCustomRenderer : CustomHighlighterRenderer {
    override fun paint(editor: Editor, highlighter: RangeHighlighter, g: Graphics) {
        val error = highlighter.getOriginalErrorOffset() ?: return
        val metrics = g.fontMetrics
        val document = editor.document
        fun x(offset: Int) = (offset - document.getLineStartOffset(document.getLineNumber(offset))) * metrics.charWidth(' ')
        fun y(offset: Int) = document.getLineNumber(offset) * metrics.height + metrics.height / 2
        val left = minOf(x(highlighter.startOffset), x(highlighter.endOffset), x(error)) -
            (highlighter.getOriginalIndent() ?: 0) * metrics.charWidth(' ')
        g.drawPolyline(
            intArrayOf(x(highlighter.startOffset), left, left, x(highlighter.endOffset)),
            intArrayOf(y(highlighter.startOffset), y(highlighter.startOffset), y(highlighter.endOffset), y(highlighter.endOffset)), 4
        )
        g.drawLine(left, y(error), x(error), y(error))
    }
}
