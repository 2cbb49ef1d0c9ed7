// Stand-in for the ML completion plug-in's language kit parts: the enclosures supporter, the string literal supporter and Quote.
package com.intellij.ml.inline.completion.impl.kit

import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.MLCompletionEnclosuresDefinition
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.MLCompletionLexer
import com.intellij.psi.PsiElement

abstract class MLCompletionEnclosuresSupporterBase {
    val definition = MLCompletionEnclosuresDefinition()
    abstract val lexer: MLCompletionLexer
}

abstract class MLCompletionStringLiteralSupporter {
    abstract fun isStringElement(element: PsiElement): Boolean
    /** The quote that closes the string [element] when a suggestion ends at [offset], or null. */
    abstract fun getQuote(element: PsiElement, offset: Int): Quote?
    abstract fun isComment(element: PsiElement): Boolean
}

data class Quote(val text: String)
