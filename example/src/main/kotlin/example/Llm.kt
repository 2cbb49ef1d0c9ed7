// J15: the LLM inline completion request and the code an answer inserts.
package example

import com.intellij.ml.llm.completion.inline.*
import com.intellij.ml.llm.tokenizer.Tokenizer
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.*
import kotlinx.coroutines.runBlocking
import java.nio.file.Path

fun llm(name: String, offset: Int, answer: String?) = runBlocking {
    val path = Path.of(name).toAbsolutePath()
    val project = openProject("${path.parent}")
    val file = LocalFileSystem.getInstance().findFileByNioFile(path)!!
    val editor = EditorFactory.getInstance().createEditor(FileDocumentManager.getInstance().getDocument(file)!!, project)
    editor.caretModel.moveToOffset(offset)
    val process = InlineCompletionLanguageSupport.forLanguage(file.findPsiFile(project)!!.language)
        ?.tryCreateCompletionProcess(InlineCodeCompletionContext(project, editor, offset))
    println(when {
        process == null -> "no completion process"
        answer != null -> process.createProcessor().processResponse(answer) ?: "nothing to insert"
        else -> process.buildContextAndInstructions(Tokenizer(2000))?.request
            ?.run { "declarations:\n$declarations\ncontext:\n$context\nprompt:\n$prompt\ninstructions:\n$instructions" } ?: "no request"
    })
}
