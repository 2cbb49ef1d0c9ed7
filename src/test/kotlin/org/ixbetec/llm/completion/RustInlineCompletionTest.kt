/*
 * Drives the Rust inline-completion support the way the host does: a snippet with its caret marked
 * by | becomes a file on disk, an editor with the caret moved there, and a completion process.
 * request then builds the context under a token budget, and the tests check the caret's
 * surroundings with the insertion marker, the declarations drawn in for what the code uses, and
 * the prompt and instructions that differ for a function or an impl. Other tests check the cases
 * where no process is offered and how a model's answer is turned into code.
 */
package org.ixbetec.llm.completion

import com.intellij.ml.llm.completion.inline.CompletionRequest
import com.intellij.ml.llm.completion.inline.InlineCodeCompletionContext
import com.intellij.ml.llm.completion.inline.InlineCodeCompletionProcess
import com.intellij.ml.llm.tokenizer.Tokenizer
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class RustInlineCompletionTest {
    @TempDir
    lateinit var dir: Path

    /** The process the host gets for the caret at `|` in [code]. */
    private fun process(code: String): InlineCodeCompletionProcess? {
        // The | is removed before the file is written, so offset is both its index in code and the
        // caret's offset in the file.
        val offset = code.indexOf('|')
        val path = Files.writeString(dir.resolve("main.rs"), code.removeRange(offset, offset + 1))
        val project = Project(dir.toString(), "p")
        val file = LocalFileSystem.getInstance().findFileByNioFile(path)!!
        val editor = EditorFactory.getInstance().createEditor(FileDocumentManager.getInstance().getDocument(file)!!, project)
        editor.caretModel.moveToOffset(offset)
        // A null result means the support offers no completion at this caret.
        return runBlocking { RustInlineCompletionSupport().tryCreateCompletionProcess(InlineCodeCompletionContext(project, editor, offset)) }
    }

    private fun request(code: String, budget: Int = 2000): CompletionRequest =
        runBlocking { process(code)!!.buildContextAndInstructions(Tokenizer(budget))!!.request }

    @Test
    fun `caret in a function body`() {
        val request = request("struct P { x: i32 }\nfn main() {\n    let p = P { x: 1 };\n    |\n}\n")
        // The context starts at fn main and the struct above it moves into the declarations
        // instead.
        assertEquals("fn main() {\n    let p = P { x: 1 };\n    <INSERT_CODE_HERE>\n}\n", request.context.text)
        assertEquals("Consider the following declarations:\nstruct P {\nx: i32,\n}\n", request.declarations.text)
        assertTrue(request.prompt.text.endsWith("in the function below, or is the function already okay?"))
        assertTrue(request.instructions.text.endsWith("Don't generate the whole function definition."))
    }

    @Test
    fun `caret in an impl`() {
        val request = request("struct P;\nimpl P {\n    fn a(&self) { 1; }\n    |\n    fn b(&self) {}\n}\n")
        // The impl's lines lose their indentation and the marker takes the caret's blank line, so
        // fn b follows it on the same line.
        assertEquals("impl P {\nfn a(&self) { 1; }\n<INSERT_CODE_HERE>fn b(&self) {}\n}\n", request.context.text)
        assertEquals("Consider the following declarations:\nstruct P;\n", request.declarations.text)
        assertTrue(request.prompt.text.endsWith("in the impl below, or is the impl already okay?"))
        assertTrue(request.instructions.text.endsWith("Don't generate the whole impl definition."))
    }

    @Test
    fun `no process inside a token, after return or break, or outside a function, trait or impl`() {
        for (code in listOf("fn f() { le|t x = 1; }", "fn f() {\n    return;\n    |\n}", "fn f() { loop { break; | } }", "struct S;\n|\nfn f() {}"))
            // The code is the assertion's message, naming which case failed.
            assertNull(process(code), code)
    }

    @Test
    fun `context keeps what the caret sees, folding what the budget has no room for`() {
        val code = "mod m {\n    fn hidden() -> i32 { 1 }\n    pub fn shown(a: i32) -> i32 {\n        let b = a * 2;\n        b + hidden()\n    }\n" +
            "    pub struct S { pub a: i32, b: i32 }\n}\nfn main() {\n    let s: m::S = m::S { a: m::shown(1), b: 0 };\n    m::hidden();\n    |\n}\n"
        val expected = "Consider the following declarations:\npub struct S {\npub a: i32,\n}\n\npub fn shown(a: i32) -> i32 { ... }\n"
        // At 70 tokens shown's body is folded to { ... } and S keeps only its pub field a, while
        // hidden, though main calls it, is not listed.
        assertEquals(expected, request(code, 70).declarations.text)
    }

    @Test
    fun `the processor gives a fenced answer's code at the caret's indentation, nothing when the code is okay`() {
        val processor = process("fn main() {\n    |\n}\n")!!.createProcessor()
        // Only the fenced code is kept, and each line after the first gets the caret's four
        // spaces, since the first goes where the caret already stands.
        assertEquals("let x = 1;\n    f(x);", processor.processResponse("Insert:\n```rust\nlet x = 1;\nf(x);\n```\nDone."))
        assertNull(processor.processResponse("The function is already okay."))
    }
}
