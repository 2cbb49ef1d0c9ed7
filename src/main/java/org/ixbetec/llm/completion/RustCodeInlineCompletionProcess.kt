/*
 * Builds the inline completion request for Rust code from a PSI element held by a smart pointer.
 * It resolves the element, dumps the code around the caret with a placeholder at the caret offset,
 * and wraps the dump with the declarations, prompt and instructions that each subclass supplies.
 */
package org.ixbetec.llm.completion

import com.intellij.ml.llm.completion.inline.InlineCodeCompletionContext
import com.intellij.ml.llm.completion.inline.collectAndDump
import com.intellij.ml.llm.completion.inline.createPriorityProvider
import com.intellij.ml.llm.privacy.PSString
import com.intellij.ml.llm.privacy.trustedStringBuilders.getPrivacyConst
import com.intellij.ml.llm.tokenizer.Tokenizer
import com.intellij.psi.SmartPsiElementPointer
import org.ixbetec.lang.core.psi.ext.RsElement

abstract class RustCodeInlineCompletionProcess<E : RsElement>(
    protected val elementPointer: SmartPsiElementPointer<E>,
    context: InlineCodeCompletionContext
) : InlineCodeCompletionProcessBaseCompat(context) {
    /**
     * Subclasses provide these texts; they are read each time a request is built.
     */
    protected abstract val declarations: PSString
    protected abstract val prompt: PSString
    protected abstract val instructions: PSString

    final override fun buildContextAndInstructionsImpl(tokenizer: Tokenizer): CompletionRequestForCaching? {
        // The smart pointer yields null once the element no longer exists, and then no request is
        // made.
        val element = elementPointer.element ?: return null
        val text = context.editor.document.text
        // The priority provider is built from the full document text, not only from the element.
        val priorityProvider = createPriorityProvider(text)
        val offset = context.editor.caretModel.offset
        // If collectAndDump returns null, no request is built.
        val dump = collectAndDump(
            element,
            offset,
            getPrivacyConst("<INSERT_CODE_HERE>"),
            tokenizer,
            priorityProvider
        ) ?: return null

        return dump.toCompletionRequest(
            declarations,
            prompt,
            instructions,
            true
        )
    }
}
