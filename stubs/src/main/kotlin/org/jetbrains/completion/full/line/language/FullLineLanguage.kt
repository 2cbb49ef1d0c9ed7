// Stand-in for the full-line completion plug-in's language API: CodeFormatter, LangState, ModelSettings.
package org.jetbrains.completion.full.line.language

import com.intellij.lang.Language
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import org.jetbrains.completion.full.line.models.ModelType

interface CodeFormatter {
    fun format(file: PsiFile, offset: Int): String

    fun importElements(file: PsiFile): List<ImportElement>

    class ImportElement(val element: PsiElement, val range: TextRange)
}

class LangState(isMultilineAllowed: Boolean)

class ModelSettings(language: Language, modelPath: String?, tokenizerPath: String?, version: String, type: ModelType)
