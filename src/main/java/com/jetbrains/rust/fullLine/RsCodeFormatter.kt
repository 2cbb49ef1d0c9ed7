/*
 * Supplies Rust import ranges to the shared trim formatter by running the import visitor over a
 * file.
 */
package com.jetbrains.rust.fullLine

import com.intellij.psi.PsiFile

import org.jetbrains.completion.full.line.language.CodeFormatter
import org.jetbrains.completion.full.line.language.formatters.DefaultTrimCodeFormatter
import org.ixbetec.lang.core.psi.RsFile

class RsCodeFormatter : DefaultTrimCodeFormatter() {
    override fun importElements(file: PsiFile): List<CodeFormatter.ImportElement> {
        // Any file that is not a Rust file yields no import elements.
        if (file !is RsFile) {
            return emptyList()
        }

        val visitor = CollectImportsForFullLineVisitor()
        visitor.visitFile(file)
        return visitor.collected
    }
}
