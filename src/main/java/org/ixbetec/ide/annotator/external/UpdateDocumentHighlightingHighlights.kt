/*
 * Packages highlight conversion as a callable that can be run later: it may report false positives
 * when the result has no errors, then returns the highlights for the document's file.
 */
package org.ixbetec.ide.annotator.external

import com.intellij.codeInsight.daemon.impl.HighlightInfo

class UpdateDocumentHighlightingHighlights(
    private val result: RsExternalLinterResult,
    private val service: RsExternalLinterService,
    private val document: DocumentToHighlight,
) : () -> List<HighlightInfo> {
    override operator fun invoke(): List<HighlightInfo> {
        if (!hasErrors(result)) {
            service.maybeReportFalsePositives(document)
        }
        return result.convertHighlightsForFile(document.file)
    }
}
