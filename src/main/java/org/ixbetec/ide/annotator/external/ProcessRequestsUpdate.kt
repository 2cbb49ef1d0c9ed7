/*
 * Converts one linter result into highlights inside a read action that waits for inspections,
 * applies them to the editor, then announces run completion on the project message bus; the
 * document is then always removed from the service's pending set.
 */
package org.ixbetec.ide.annotator.external

suspend fun processRequestsUpdate(
    document: DocumentToHighlight,
    service: RsExternalLinterService,
    result: RsExternalLinterResult,
    request: CargoRequest.DocumentHighlight,
    doneRequest: CargoRequest.DocumentHighlight
) {
    try {
        val highlights = runReadActionWhenInspectionsReady(document.document, document.file) {
            if (!hasErrors(result)) {
                service.maybeReportFalsePositives(document)
            }
            result.convertHighlightsForFile(document.file)
        }
        service.setHighlightersToEditor(document, highlights)

        val editor = request.documentToHighlight.editor
        service.project.messageBus.syncPublisher(RsExternalLinterListener.TOPIC)
            .externalLinterRunCompleted(editor)
    } finally {
        // mark done
        synchronized(service.documentsToBeHighlighted) {
            // Because this runs in `finally`, a failed conversion or publish still clears the
            // entry, and the lock guards the set against concurrent access.
            service.documentsToBeHighlighted.remove(doneRequest.documentToHighlight)
        }
    }
}
