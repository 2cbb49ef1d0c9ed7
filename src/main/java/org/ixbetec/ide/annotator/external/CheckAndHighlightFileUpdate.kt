package org.ixbetec.ide.annotator.external

/**
 * Converts the linter result for a single document into highlights and applies them to its editor.
 */
suspend fun checkAndHighlightFileUpdate(
    highlight: DocumentToHighlight,
    service: RsExternalLinterService,
    result: RsExternalLinterResult
) {
    val highlights = runReadActionWhenInspectionsReady(highlight.document, highlight.file) {
        // False positives are reported only when the linter result has no errors.
        if (!hasErrors(result)) {
            service.maybeReportFalsePositives(highlight)
        }
        result.convertHighlightsForFile(highlight.file)
    }
    // Highlighters are applied after the read action has finished converting.
    service.setHighlightersToEditor(highlight, highlights)
}
