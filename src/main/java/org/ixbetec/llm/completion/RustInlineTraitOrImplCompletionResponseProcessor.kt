package org.ixbetec.llm.completion

import com.intellij.ml.llm.completion.inline.InlineCodeCompletionContext
import com.intellij.psi.SmartPsiElementPointer
import org.ixbetec.lang.core.psi.ext.RsTraitOrImpl

/** The code the answer gives for the caret among the members of a trait or impl. */
class RustInlineTraitOrImplCompletionResponseProcessor(
    elementPointer: SmartPsiElementPointer<RsTraitOrImpl>,
    context: InlineCodeCompletionContext
) : RustInlineCompletionResponseProcessor(elementPointer, context)
