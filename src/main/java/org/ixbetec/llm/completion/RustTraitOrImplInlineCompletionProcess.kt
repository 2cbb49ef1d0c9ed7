/*
 * Supplies the prompt texts for completing code inside a trait or impl body. The prompt and
 * instructions name either "trait" or "impl", depending on the flag the caller passes, and the
 * model's answer goes to a trait-or-impl response processor.
 */
package org.ixbetec.llm.completion

import com.intellij.ml.llm.completion.inline.InlineCodeCompletionContext
import com.intellij.ml.llm.completion.inline.InlineCodeCompletionResponseProcessor
import com.intellij.ml.llm.privacy.PSString
import com.intellij.ml.llm.privacy.trustedStringBuilders.getPrivacyConst
import com.intellij.psi.SmartPsiElementPointer
import org.ixbetec.lang.core.psi.ext.RsTraitOrImpl

class RustTraitOrImplInlineCompletionProcess(
    elementPointer: SmartPsiElementPointer<RsTraitOrImpl>,
    isTrait: Boolean,
    context: InlineCodeCompletionContext
) : RustCodeInlineCompletionProcess<RsTraitOrImpl>(elementPointer, context) {
    /**
     * Chosen once at construction and substituted into both the prompt and the instructions.
     */
    private val item: PSString = if (isTrait) getPrivacyConst("trait") else getPrivacyConst("impl")

    override val declarations: PSString
        get() = getPrivacyConst("Consider the following declarations:")

    /**
     * Both placeholders get the same word; with isTrait true the text reads "in the trait below,
     * or is the trait already okay?".
     */
    override val prompt: PSString
        get() = getPrivacyConst("What do you think, should something be inserted instead of <INSERT_CODE_HERE> in the %s below, or is the %s already okay?")
            .format(item, item)

    /**
     * Only the second sentence is formatted; the first is appended unchanged, including its
     * trailing newline.
     */
    override val instructions: PSString
        get() = getPrivacyConst("If some code should be inserted at the position <INSERT_CODE_HERE>, then answer with the new code to insert.\n") +
            getPrivacyConst("Don't generate the whole %s definition.").format(item)

    override fun createProcessor(): InlineCodeCompletionResponseProcessor =
        RustInlineTraitOrImplCompletionResponseProcessor(elementPointer, context)
}
