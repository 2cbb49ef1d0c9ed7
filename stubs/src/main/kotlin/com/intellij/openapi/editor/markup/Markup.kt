// Stand-in for the host's editor markup: MarkupModel, RangeHighlighter, TextAttributes and custom renderers.
package com.intellij.openapi.editor.markup

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.UserDataHolderBase
import java.awt.Color
import java.awt.Graphics
import java.util.concurrent.CopyOnWriteArrayList

data class TextAttributes(val foregroundColor: Color? = null, val backgroundColor: Color? = null)

enum class HighlighterTargetArea { EXACT_RANGE }

fun interface CustomHighlighterRenderer {
    fun paint(editor: Editor, highlighter: RangeHighlighter, g: Graphics)
}

/**
 * Offsets are fixed here and do not move when the document changes, unlike IntelliJ's
 * highlighters, which track edits as range markers.
 */
class RangeHighlighter(
    private val markup: MarkupModel, val startOffset: Int, val endOffset: Int,
    val layer: Int, val textAttributes: TextAttributes?, val targetArea: HighlighterTargetArea,
) : UserDataHolderBase() {
    private var renderer: CustomHighlighterRenderer? = null
    val customRenderer: CustomHighlighterRenderer? get() = renderer

    fun setCustomRenderer(renderer: CustomHighlighterRenderer?) {
        this.renderer = renderer
    }

    fun dispose() {
        markup.highlighters.remove(this)
    }
}

class MarkupModel {
    internal val highlighters = CopyOnWriteArrayList<RangeHighlighter>()
    val allHighlighters: Array<RangeHighlighter> get() = highlighters.toTypedArray()

    fun addRangeHighlighter(
        startOffset: Int, endOffset: Int, layer: Int, textAttributes: TextAttributes?, targetArea: HighlighterTargetArea,
    ): RangeHighlighter = RangeHighlighter(this, startOffset, endOffset, layer, textAttributes, targetArea).also { highlighters.add(it) }
}
