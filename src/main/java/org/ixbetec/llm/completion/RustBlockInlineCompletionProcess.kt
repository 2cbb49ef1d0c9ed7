/*
 * Supplies the prompt texts for completing code at the caret inside a Rust block and hands the
 * model's answer to a block-specific response processor.
 */
package org.ixbetec.llm.completion

import com.intellij.ml.llm.completion.inline.InlineCodeCompletionContext
import com.intellij.ml.llm.completion.inline.InlineCodeCompletionResponseProcessor
import com.intellij.ml.llm.privacy.PSString
import com.intellij.ml.llm.privacy.trustedStringBuilders.getPrivacyConst
import com.intellij.psi.SmartPsiElementPointer
import org.ixbetec.lang.core.psi.RsBlock

class RustBlockInlineCompletionProcess(
    elementPointer: SmartPsiElementPointer<RsBlock>,
    context: InlineCodeCompletionContext
) : RustCodeInlineCompletionProcess<RsBlock>(elementPointer, context) {
    override val declarations: PSString
        get() = getPrivacyConst("Consider the following declarations:")

    /**
     * The marker text must match the placeholder that the base class passes to collectAndDump, so
     * the model can find the caret position in the dumped code.
     */
    override val prompt: PSString
        get() = getPrivacyConst("What do you think, should something be inserted instead of <INSERT_CODE_HERE> in the function below, or is the function already okay?")

    /**
     * Asks for only the inserted snippet, not a rewritten function.
     */
    override val instructions: PSString
        get() = getPrivacyConst("If some code should be inserted at the position <INSERT_CODE_HERE>, then answer with the new code to insert.\nDon't generate the whole function definition.")

    /**
     * The processor gets the same block pointer and context that were used to build the request.
     */
    override fun createProcessor(): InlineCodeCompletionResponseProcessor =
        RustInlineBlockCompletionResponseProcessor(elementPointer, context)
}
