/*
 * Reports parser errors that the suggestion introduces into the file copy, as critical correctness
 * errors located within the suggestion text. An error element just before the suggestion flags the
 * whole suggestion. Otherwise each error element inside the suggestion range is reported from its
 * start to the suggestion's end.
 */
package com.jetbrains.rust.inline.completion

import com.intellij.ml.inline.completion.features.correctness.CorrectnessError
import com.intellij.ml.inline.completion.features.correctness.RawEnrichmentTool
import com.intellij.ml.inline.completion.features.correctness.Severity
import com.intellij.ml.inline.completion.features.correctness.SpecialRange
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiComment
import com.intellij.psi.PsiErrorElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiWhiteSpace
import com.intellij.psi.SyntaxTraverser
import com.intellij.psi.util.prevLeafs
import org.ixbetec.lang.core.psi.RsFile
import org.ixbetec.lang.core.psi.ext.startOffset

class RsSyntaxErrorEnrichmentTool : RawEnrichmentTool() {
    override fun run(
        editor: Editor,
        originalFile: PsiFile,
        suggestionOffset: Int,
        suggestion: String,
        fileWithSuggestion: PsiFile,
        suggestionRange: TextRange
    ): List<SpecialRange> {
        // Non-Rust files produce no errors.
        if (originalFile !is RsFile) return emptyList()

        // Finds the nearest leaf before the suggestion start, ignoring whitespace and comments.
        val prevLeaf = fileWithSuggestion.findElementAt(suggestionRange.startOffset)
            ?.prevLeafs
            ?.firstOrNull { it !is PsiWhiteSpace && it !is PsiComment }

        // The parse already fails right before the suggestion, so the whole suggestion range is
        // blamed.
        if (prevLeaf is PsiErrorElement) {
            return listOf(prevLeaf.toCorrectnessError(suggestionRange, suggestionRange, suggestion))
        }

        return SyntaxTraverser.psiTraverser(fileWithSuggestion)
            .onRange(suggestionRange)
            .filterIsInstance<PsiErrorElement>()
            .mapNotNull {
                // An error starting exactly at the suggestion's end concerns the text after it,
                // not the suggestion.
                if (it.startOffset == suggestionRange.endOffset) null
                else {
                    // Trims the range to begin at the error: suggestion 10..20 with an error at 14
                    // gives 14..20, and an error at 8 keeps 10..20.
                    val range = suggestionRange.intersection(TextRange(it.startOffset, Int.MAX_VALUE)) ?: suggestionRange
                    it.toCorrectnessError(range, suggestionRange, suggestion)
                }
            }
    }

    private fun PsiErrorElement.toCorrectnessError(
        rangeInFile: TextRange,
        suggestionRange: TextRange,
        suggestion: String
    ): CorrectnessError {
        // If the range cannot be mapped into the suggestion, the whole suggestion is marked.
        val rangeInSuggestion = getLocationInSuggestion(rangeInFile, suggestionRange.startOffset, suggestion)
            ?: TextRange(0, suggestion.length)
        return CorrectnessError(rangeInSuggestion, Severity.CRITICAL, errorDescription)
    }
}
