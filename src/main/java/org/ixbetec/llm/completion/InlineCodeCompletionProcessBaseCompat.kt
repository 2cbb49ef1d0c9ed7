/*
 * Lets subclasses build the completion request as a plain, non-suspending function while the base
 * hook runs it inside a read action.
 */
package org.ixbetec.llm.completion

import com.intellij.ml.llm.completion.inline.InlineCodeCompletionContext
import com.intellij.ml.llm.completion.inline.InlineCodeCompletionProcessBase
import com.intellij.ml.llm.tokenizer.Tokenizer
import com.intellij.openapi.application.readAction

abstract class InlineCodeCompletionProcessBaseCompat(context: InlineCodeCompletionContext) :
    InlineCodeCompletionProcessBase(context) {
    final override suspend fun buildContextAndInstructions(tokenizer: Tokenizer): CompletionRequestForCaching? {
        // Wrapping the call in readAction lets implementations read PSI and the document, and
        // being final means subclasses cannot skip that wrapping.
        return readAction { buildContextAndInstructionsImpl(tokenizer) }
    }

    abstract fun buildContextAndInstructionsImpl(tokenizer: Tokenizer): CompletionRequestForCaching?
}
