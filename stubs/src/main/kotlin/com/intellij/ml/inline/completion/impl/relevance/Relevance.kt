// Stand-in for the ML completion plug-in's relevance models: filter states, services and model providers.
package com.intellij.ml.inline.completion.impl.relevance

import com.intellij.lang.Language

enum class FilterModelState { UseVersion1, UseVersion2 }

interface RelevanceModelService

abstract class FilterModelService : RelevanceModelService {
    abstract val modelProvider: MLCompletionRelevanceModelProvider
}

abstract class MLCompletionRelevanceModelProvider(val languageName: String, val resourceDirectory: String, val modelDirectory: String) {
    abstract fun isLanguageSupported(language: Language): Boolean
}
