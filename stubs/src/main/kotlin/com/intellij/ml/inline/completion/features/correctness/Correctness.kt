// Stand-in for the ML completion plug-in's correctness checks: the enricher, its tools and what they find in a suggestion.
package com.intellij.ml.inline.completion.features.correctness

import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.codeInspection.ex.LocalInspectionToolWrapper
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.SyntaxTraverser

enum class Severity { ACCEPTABLE, CRITICAL }

sealed class SpecialRange(val range: TextRange)

class CorrectnessError(range: TextRange, val severity: Severity, val source: String?) : SpecialRange(range)

class HighlightedRange(range: TextRange, val attributes: TextAttributes) : SpecialRange(range)

interface SuggestionEnricher {
    fun enrich(editor: Editor, file: PsiFile, offset: Int, suggestion: String, suffix: String = "", matchedEnclosuresIndices: Set<Int>? = null): List<SpecialRange>
}

abstract class SuggestionEnricherBase(private val tools: List<EnrichmentTool>) : SuggestionEnricher {
    abstract fun buildFileWithSuggestion(originalFile: PsiFile, suggestionOffset: Int, suggestion: String, suffix: String, matchedEnclosuresIndices: Set<Int>?): PsiFile

    override fun enrich(editor: Editor, file: PsiFile, offset: Int, suggestion: String, suffix: String, matchedEnclosuresIndices: Set<Int>?): List<SpecialRange> {
        val withSuggestion = buildFileWithSuggestion(file, offset, suggestion, suffix, matchedEnclosuresIndices)
        val range = TextRange(offset, offset + suggestion.length)
        return tools.flatMap { it.run(editor, file, offset, suggestion, withSuggestion, range) }
    }
}

abstract class EnrichmentTool {
    abstract fun run(editor: Editor, originalFile: PsiFile, suggestionOffset: Int, suggestion: String, fileWithSuggestion: PsiFile, suggestionRange: TextRange): List<SpecialRange>

    fun getLocationInSuggestion(rangeInFile: TextRange, offset: Int, suggestion: String): TextRange? {
        val start = rangeInFile.startOffset - offset
        val end = rangeInFile.endOffset - offset
        val meets = if (rangeInFile.isEmpty) start in 0 until suggestion.length else start < suggestion.length && end > 0
        return if (meets) TextRange(maxOf(start, 0), minOf(end, suggestion.length)) else null
    }
}

abstract class RawEnrichmentTool : EnrichmentTool()

abstract class OnRangeElementsEnrichmentTool : EnrichmentTool() {
    abstract fun runForElement(originalFile: PsiFile, suggestionOffset: Int, suggestion: String, element: PsiElement): List<SpecialRange>

    override fun run(editor: Editor, originalFile: PsiFile, suggestionOffset: Int, suggestion: String, fileWithSuggestion: PsiFile, suggestionRange: TextRange): List<SpecialRange> =
        SyntaxTraverser.psiTraverser(fileWithSuggestion).onRange(suggestionRange).filter { suggestionRange.contains(it.textRange) }
            .flatMap { runForElement(originalFile, suggestionOffset, suggestion, it) }
}

abstract class InspectionBasedEnrichmentTool(private val inspection: LocalInspectionTool) : EnrichmentTool() {
    val toolWrapper = LocalInspectionToolWrapper(inspection)

    abstract fun convertInspectionsResults(originalPsi: PsiFile, offset: Int, suggestion: String, problemDescriptors: List<ProblemDescriptor>): List<SpecialRange>

    override fun run(editor: Editor, originalFile: PsiFile, suggestionOffset: Int, suggestion: String, fileWithSuggestion: PsiFile, suggestionRange: TextRange): List<SpecialRange> {
        val holder = ProblemsHolder(fileWithSuggestion, false)
        val visitor = inspection.buildVisitor(holder, false)
        SyntaxTraverser.psiTraverser(fileWithSuggestion).forEach { it.accept(visitor) }
        return convertInspectionsResults(originalFile, suggestionOffset, suggestion, holder.results)
    }

    fun getLocationInSuggestion(descriptor: ProblemDescriptor, offset: Int, suggestion: String): TextRange? =
        getLocationInSuggestion(TextRange(descriptor.startElement.textRange.startOffset, descriptor.endElement.textRange.endOffset), offset, suggestion)

    @JvmName("locationOf")
    fun ProblemDescriptor.getLocationInSuggestion(offset: Int, suggestion: String): TextRange? = getLocationInSuggestion(this, offset, suggestion)
}
