// J15: the LLM inline completion request for Rust and the code an answer inserts.
package example

import com.intellij.ml.llm.completion.inline.InlineCodeCompletionContext
import com.intellij.ml.llm.completion.inline.InlineCompletionLanguageSupport
import com.intellij.ml.llm.tokenizer.Tokenizer
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.findPsiFile
import kotlinx.coroutines.runBlocking
import java.nio.file.Path

fun llm(file: String, offset: Int, answer: String?) {
    val path = Path.of(file).toAbsolutePath()
    val project = openProject(path.parent.toString())
    val vFile = LocalFileSystem.getInstance().findFileByNioFile(path)!!
    val editor = EditorFactory.getInstance().createEditor(FileDocumentManager.getInstance().getDocument(vFile)!!, project)
    editor.caretModel.moveToOffset(offset)
    val support = InlineCompletionLanguageSupport.forLanguage(vFile.findPsiFile(project)!!.language)
    val process = runBlocking { support?.tryCreateCompletionProcess(InlineCodeCompletionContext(project, editor, offset)) }
        ?: return println("no completion process here")
    if (answer != null) return println(process.createProcessor().processResponse(answer) ?: "nothing to insert")
    val request = runBlocking { process.buildContextAndInstructions(Tokenizer(2000)) }?.request ?: return println("no request")
    println("declarations:\n${request.declarations}\ncontext:\n${request.context}\nprompt:\n${request.prompt}\ninstructions:\n${request.instructions}")
}
