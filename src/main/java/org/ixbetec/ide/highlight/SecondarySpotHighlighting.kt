/*
 * Bundles the range highlighter and optional description inlay drawn for one secondary spot, so
 * disposing it removes both from the editor.
 */
package org.ixbetec.ide.highlight

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.markup.RangeHighlighter

internal data class SecondarySpotHighlighting(
    private val rangeHighlighter: RangeHighlighter,
    private val inlay: Inlay<InlineSecondarySpotDescriptionRenderer>?,
) : Disposable {
    override fun dispose() {
        rangeHighlighter.dispose()
        inlay?.dispose()
    }
}
