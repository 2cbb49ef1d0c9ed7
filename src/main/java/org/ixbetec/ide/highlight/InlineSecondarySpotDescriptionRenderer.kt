/*
 * Draws a secondary spot's description as an inlay: the editor asks for its width to reserve the
 * space, then paints the text into it.
 */
package org.ixbetec.ide.highlight

import com.intellij.openapi.editor.EditorCustomElementRenderer
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.markup.TextAttributes
import java.awt.Graphics
import java.awt.Rectangle

/** Draws the [description] of a secondary spot after the end of its line. */
class InlineSecondarySpotDescriptionRenderer(val description: String) : EditorCustomElementRenderer {
    /**
     * The width is measured with the editor component's own font.
     */
    override fun calcWidthInPixels(inlay: Inlay<*>): Int =
        inlay.editor.component.let { it.getFontMetrics(it.font).stringWidth(description) }

    override fun paint(inlay: Inlay<*>, g: Graphics, targetRegion: Rectangle, textAttributes: TextAttributes) {
        // Without a foreground color, the color already set on the graphics is kept.
        textAttributes.foregroundColor?.let { g.color = it }
        g.drawString(description, targetRegion.x, targetRegion.y + g.fontMetrics.ascent)
    }
}
