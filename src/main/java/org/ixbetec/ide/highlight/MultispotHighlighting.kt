package org.ixbetec.ide.highlight

import com.intellij.openapi.editor.markup.RangeHighlighter

/** What is drawn for the problem of [info]: its secondary spots and the [connection] highlighter, if any. */
class MultispotHighlighting internal constructor(
    val info: MultispotHighlightingInfo,
    private val secondarySpotHighlightings: List<SecondarySpotHighlighting>,
    val connection: RangeHighlighter?,
) {
    fun dispose() {
        secondarySpotHighlightings.forEach { it.dispose() }
        connection?.dispose()
    }
}
