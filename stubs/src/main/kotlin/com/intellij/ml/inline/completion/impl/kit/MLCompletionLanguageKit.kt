// Stand-in for the ML completion plug-in's MLCompletionLanguageKit: what a language gives the completion.
package com.intellij.ml.inline.completion.impl.kit

import com.intellij.ml.inline.completion.features.correctness.SuggestionEnricher
import com.intellij.ml.inline.completion.impl.relevance.RelevanceModelService

interface MLCompletionLanguageKit {
    val stringLiteralSupporter: MLCompletionStringLiteralSupporter
    val suggestionEnricher: SuggestionEnricher
    val enclosures: MLCompletionEnclosuresSupporterBase
    val filterModelService: RelevanceModelService
}
