package org.ixbetec.llm.completion

import com.intellij.ml.llm.completion.inline.InlineCodeCompletionContext
import com.intellij.ml.llm.completion.inline.InlineCodeCompletionResponseProcessor
import com.intellij.openapi.application.runReadAction
import com.intellij.psi.SmartPsiElementPointer
import org.ixbetec.lang.core.psi.ext.RsElement

/**
 * Takes the model's answer to the prompt and gives the code to insert at the caret: the code of the
 * first fenced block, or the whole answer when it has no fence, with its lines after the first
 * indented as the caret's line. Nothing when the answer says the code is already okay, or when the
 * element the prompt was built from is gone.
 */
abstract class RustInlineCompletionResponseProcessor(
    private val elementPointer: SmartPsiElementPointer<out RsElement>,
    private val context: InlineCodeCompletionContext
) : InlineCodeCompletionResponseProcessor {
    override fun processResponse(response: String): String? = runReadAction {
        if (elementPointer.element == null) return@runReadAction null
        val fenced = FENCED.find(response)?.groupValues?.get(1)
        if (fenced == null && OKAY.containsMatchIn(response)) return@runReadAction null
        val code = (fenced ?: response).trimIndent().trim('\n')
        if (code.isBlank()) return@runReadAction null
        val document = context.editor.document
        val lineStart = document.getLineStartOffset(document.getLineNumber(context.offset))
        val indent = document.text.substring(lineStart, context.offset).takeWhile { it == ' ' || it == '\t' }
        code.lines().joinToString("\n$indent")
    }

    private companion object {
        val FENCED = Regex("```[\\w-]*\\n(.*?)```", RegexOption.DOT_MATCHES_ALL)
        val OKAY = Regex("already (okay|ok|fine)|^\\W*(okay|ok)\\W*$", RegexOption.IGNORE_CASE)
    }
}
