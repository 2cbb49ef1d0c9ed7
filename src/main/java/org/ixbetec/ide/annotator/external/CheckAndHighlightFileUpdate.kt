package org.ixbetec.ide.annotator.external

/**
 * Converts the linter result for a single document into highlights and applies them to its editor.
 */
suspend fun checkAndHighlightFileUpdate(
    document: DocumentToHighlight,
    service: RsExternalLinterService,
    result: RsExternalLinterResult
) {
    val highlights = runReadActionWhenInspectionsReady(document.document, document.file) {
        // False positives are reported only when the linter result has no errors.
        if (!hasErrors(result)) {
            service.maybeReportFalsePositives(document)
        }
        result.convertHighlightsForFile(document.file)
    }
    // Highlighters are applied after the read action has finished converting.
    service.setHighlightersToEditor(document, highlights)
}
