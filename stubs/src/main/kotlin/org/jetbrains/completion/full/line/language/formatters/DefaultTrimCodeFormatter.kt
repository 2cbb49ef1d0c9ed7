// Stand-in for the full-line completion plug-in's DefaultTrimCodeFormatter: the context without imports and blank lines.
package org.jetbrains.completion.full.line.language.formatters

import com.intellij.psi.PsiFile
import org.jetbrains.completion.full.line.language.CodeFormatter

open class DefaultTrimCodeFormatter : CodeFormatter {
    override fun format(file: PsiFile, offset: Int): String {
        val text = StringBuilder(file.text.take(offset))
        importElements(file).map { it.range }.filter { it.endOffset <= offset }.sortedByDescending { it.startOffset }
            .forEach { text.delete(it.startOffset, it.endOffset) }
        return text.lines().map { it.trimEnd() }.filter { it.isNotEmpty() }.joinToString("\n")
    }

    override fun importElements(file: PsiFile): List<CodeFormatter.ImportElement> = emptyList()
}
