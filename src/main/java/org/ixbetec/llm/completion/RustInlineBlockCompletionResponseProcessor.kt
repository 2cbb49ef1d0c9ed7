package org.ixbetec.llm.completion

import com.intellij.ml.llm.completion.inline.InlineCodeCompletionContext
import com.intellij.psi.SmartPsiElementPointer
import org.ixbetec.lang.core.psi.RsBlock

/** The code the answer gives for the caret in a block. */
class RustInlineBlockCompletionResponseProcessor(
    elementPointer: SmartPsiElementPointer<RsBlock>,
    context: InlineCodeCompletionContext
) : RustInlineCompletionResponseProcessor(elementPointer, context)
