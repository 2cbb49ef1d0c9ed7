/*
 * Builds the PSI copy that the enrichment tools inspect: the original text with the suggestion
 * spliced in at its offset. The checkers are the custom tools, then the auto-applicable inspection
 * checkers, then highlighting.
 */
package com.jetbrains.rust.inline.completion

import com.intellij.ml.inline.completion.features.correctness.SuggestionEnricherBase
import com.intellij.psi.PsiFile
import com.intellij.psi.impl.source.PsiFileImpl
import org.ixbetec.lang.core.psi.RsPsiFactory
import org.ixbetec.lang.core.psi.ext.setFullLineCompletionCopy

class RsSuggestionEnricher(supporter: RsMLCompletionLanguageKit) : SuggestionEnricherBase(
    getCustomEnrichmentTools(supporter) +
    getAutoApplicableInspectionCheckers() +
    RsHighlightingEnricher()
) {

    override fun buildFileWithSuggestion(
        originalFile: PsiFile,
        suggestionOffset: Int,
        suggestion: String,
        suffix: String,
        matchedEnclosuresIndices: Set<Int>?
    ): PsiFile {
        val originalElementText = originalFile.text
        val fileText = buildString {
            append(originalElementText.take(suggestionOffset))
            append(suggestion)
            // A space separates the suggestion from the text that follows it, so the two cannot
            // merge into one token.
            append(" ")
            // Matched enclosures already in the file are skipped; with offset 10 and one matched
            // index, the original text resumes at 11.
            append(originalElementText.drop(suggestionOffset + (matchedEnclosuresIndices?.size ?: 0)))
        }
        val fileCopy = RsPsiFactory(originalFile.project, eventSystemEnabled = true).createPsiFile(fileText)
        // Link the copy back to the original file
        (fileCopy as? PsiFileImpl)?.originalFile = originalFile
        fileCopy.setFullLineCompletionCopy(true)
        return fileCopy
    }
}
