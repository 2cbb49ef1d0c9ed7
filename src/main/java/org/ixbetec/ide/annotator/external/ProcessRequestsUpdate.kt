package org.ixbetec.ide.annotator.external

suspend fun processRequestsUpdate(
    highlight: DocumentToHighlight,
    service: RsExternalLinterService,
    result: RsExternalLinterResult,
    request: CargoRequest.DocumentHighlight,
    doneRequest: CargoRequest.DocumentHighlight
) {
    // The finally block clears the pending entry even if conversion, highlighting or publishing
    // throws.
    try {
        val highlights = runReadActionWhenInspectionsReady(highlight.document, highlight.file) {
            if (!hasErrors(result)) {
                service.maybeReportFalsePositives(highlight)
            }
            result.convertHighlightsForFile(highlight.file)
        }
        service.setHighlightersToEditor(highlight, highlights)

        val editor = request.documentToHighlight.editor
        // Listeners are notified only after highlighters are set, and receive the editor of
        // request rather than doneRequest.
        service.project.messageBus.syncPublisher(RsExternalLinterListener.TOPIC)
            .externalLinterRunCompleted(editor)
    } finally {
        // mark done
        synchronized(service.documentsToBeHighlighted) {
            service.documentsToBeHighlighted.remove(doneRequest.documentToHighlight)
        }
    }
}
