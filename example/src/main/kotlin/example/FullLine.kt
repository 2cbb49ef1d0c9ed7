// Full-line completion through the language kit of plugin.xml.
package example

import com.intellij.ml.inline.completion.features.correctness.CorrectnessError
import com.intellij.ml.inline.completion.impl.kit.MLCompletionLanguageKit
import com.intellij.ml.inline.completion.impl.relevance.FilterModelService
import com.intellij.openapi.extensions.ExtensionPointName
import org.ixbetec.openapiext.toPsiFile
import org.jetbrains.completion.full.line.language.supporters.BaseFullLineLanguageSupporter

/**
 * The first registered kit. The getter reads the extension list again at each use.
 */
val languageKit get() = ExtensionPointName<MLCompletionLanguageKit>("com.intellij.ml.inline.completion.languageKit").extensionList.first()

/**
 * args[0] is the mode, args[1] the file and args[2] the caret offset (0 by default). Outside
 * "imports", args[3] is the suggestion text.
 */
fun fullLine(args: List<String>) {
    val offset = args.getOrNull(2)?.toInt() ?: 0
    val editor = openEditor(args[1], offset)
    val file = editor.virtualFile!!.toPsiFile(editor.project!!)!!
    // The "imports" mode prints the import ranges, the context and the filter model, and returns
    // before any enrichment.
    if (args[0] == "imports") {
        val formatter = (languageKit as BaseFullLineLanguageSupporter).defaultFormatter
        formatter.importElements(file).forEach { println("import ${it.range}: ${it.range.substring(file.text)}") }
        // Formatting up to textLength takes the whole file as context.
        println("context:\n${formatter.format(file, file.textLength)}")
        val model = (languageKit.filterModelService as FilterModelService).modelProvider
        return println("filter model: ${model.javaClass.simpleName} (${model.languageName}, ${model.modelDirectory})")
    }
    languageKit.suggestionEnricher.enrich(editor, file, offset, args[3]).forEach {
        // Each enriched range is either a correctness error, with severity and source, or a plain
        // highlight.
        println(if (it is CorrectnessError) "error ${it.severity} ${it.range} ${it.source}" else "highlighted ${it.range}")
    }
}
