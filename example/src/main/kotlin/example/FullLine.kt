// J9, J10: full-line completion through the language kit of plugin.xml.
package example

import com.intellij.ml.inline.completion.features.correctness.CorrectnessError
import com.intellij.ml.inline.completion.impl.kit.MLCompletionLanguageKit
import com.intellij.ml.inline.completion.impl.relevance.FilterModelService
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import org.ixbetec.openapiext.toPsiFile
import org.jetbrains.completion.full.line.language.supporters.BaseFullLineLanguageSupporter
import java.nio.file.Path

val languageKit get() = ExtensionPointName<MLCompletionLanguageKit>("com.intellij.ml.inline.completion.languageKit").extensionList.first()

fun fullLine(args: List<String>) {
    val path = Path.of(args[1]).toAbsolutePath()
    val project = ProjectManager.getInstance().openProject(path.parent)
    val vFile = LocalFileSystem.getInstance().findFileByNioFile(path)!!
    val file = vFile.toPsiFile(project)!!
    if (args[0] == "imports") {
        val formatter = (languageKit as BaseFullLineLanguageSupporter).defaultFormatter
        formatter.importElements(file).forEach { println("import ${it.range}: ${it.range.substring(file.text)}") }
        println("context:\n${formatter.format(file, file.textLength)}")
        val model = (languageKit.filterModelService as FilterModelService).modelProvider
        return println("filter model: ${model.javaClass.simpleName} (${model.languageName}, ${model.modelDirectory})")
    }
    val editor = EditorFactory.getInstance().createEditor(FileDocumentManager.getInstance().getDocument(vFile)!!, project)
    editor.caretModel.moveToOffset(args[2].toInt())
    languageKit.suggestionEnricher.enrich(editor, file, args[2].toInt(), args[3]).forEach {
        println(if (it is CorrectnessError) "error ${it.severity} ${it.range} ${it.source}" else "highlighted ${it.range}")
    }
}
