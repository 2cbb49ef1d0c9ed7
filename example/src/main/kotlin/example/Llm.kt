// The LLM inline completion request and the code an answer inserts.
package example

import com.intellij.ml.llm.completion.inline.*
import com.intellij.ml.llm.tokenizer.Tokenizer
import com.intellij.openapi.vfs.findPsiFile
import kotlinx.coroutines.runBlocking

/**
 * Opens name with the caret at offset. With an answer it prints the code the processor would
 * insert, and without one it prints the parts of the request.
 */
fun llm(name: String, offset: Int, answer: String?) = runBlocking {
    val editor = openEditor(name, offset)
    val project = editor.project!!
    // The process is null when the file's language has no support or no process could be created.
    val process = InlineCompletionLanguageSupport.forLanguage(editor.virtualFile.findPsiFile(project)!!.language)
        ?.tryCreateCompletionProcess(InlineCodeCompletionContext(project, editor, offset))
    println(when {
        process == null -> "no completion process"
        answer != null -> process.createProcessor().processResponse(answer) ?: "nothing to insert"
        else -> process.buildContextAndInstructions(Tokenizer(2000))?.request
            ?.run { "declarations:\n$declarations\ncontext:\n$context\nprompt:\n$prompt\ninstructions:\n$instructions" } ?: "no request"
    })
}
