/*
 * Checks the activity that draws an error's secondary spots as highlighters and end-of-line inlays
 * while the caret rests on it. crate opens the shared test crate and runs the activity for its
 * project. moveAndAwait moves the caret and polls until the editor's multispot highlighting is
 * present or absent as expected. The first test uses a real cargo check error. The second builds a
 * problem group by hand, with one spot in another file, to check filtering and the connection
 * shown when a registry key forces it.
 */
package org.ixbetec.ide.highlight

import com.intellij.codeInsight.daemon.impl.*
import com.intellij.openapi.application.EdtThread
import com.intellij.openapi.editor.*
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.*
import java.nio.file.Path
import kotlin.io.path.writeText
import kotlinx.coroutines.runBlocking
import org.ixbetec.ide.annotator.external.*
import org.ixbetec.lang.utils.*
import org.ixbetec.openapiext.toPsiFile
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class RsHighlightMultispotProblemsActivityTest {
    @TempDir
    lateinit var dir: Path

    private fun Editor.moveAndAwait(offset: Int, shown: Boolean) {
        caretModel.moveToOffset(offset)
        // Polls up to 400 times at 25 ms, about ten seconds, before failing.
        repeat(400) { if ((multispotHighlighting != null) == shown) return else Thread.sleep(25) }
        fail<Unit>()
    }

    /**
     * Offsets 0 to 999 cover the whole test file; every inlay found must use the spot description
     * renderer.
     */
    private fun Editor.spots() = inlayModel.getAfterLineEndElementsInRange(0, 999)
        .map { (it.renderer as InlineSecondarySpotDescriptionRenderer).description }

    private fun crate() = openCrate(dir).also { runBlocking { RsHighlightMultispotProblemsActivity().execute(it.first) } }

    @Test
    fun `spots of the error at a lone caret are drawn`() {
        val (project, editor) = crate()
        lint(project, editor)
        val error = CRATE_MAIN.indexOf("s, t")
        editor.moveAndAwait(error, true)
        assertEquals(2, editor.markupModel.allHighlighters.size)
        assertEquals("value moved here", editor.spots()[0])
        val shown = editor.multispotHighlighting
        // Moving within the same error must keep the same highlighting object. The pause and the
        // empty EDT task give any pending update time to run first.
        editor.caretModel.moveToOffset(error + 1)
        Thread.sleep(300)
        EdtThread.executor.submit {}.get()
        assertSame(shown, editor.multispotHighlighting)
        // A selection hides the spots and clearing it brings them back. A second caret hides them
        // again, removing every inlay and highlighter.
        editor.caretModel.primaryCaret.setSelection(error, error + 1)
        editor.moveAndAwait(error, false)
        editor.caretModel.primaryCaret.setSelection(0, 0)
        editor.moveAndAwait(error + 1, true)
        editor.caretModel.addCaret(VisualPosition(1, 1))
        editor.moveAndAwait(error, false)
        assertEquals(listOf(0, 0), listOf(editor.spots().size, editor.markupModel.allHighlighters.size))
    }

    @Test
    fun `connection with the registry key on, spots of other files left out`() {
        val (project, editor) = crate()
        val pointers = SmartPointerManager.getInstance(project)
        val file = editor.document.toPsiFile(project)!!
        val other = PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByNioFile(dir.resolve("o.rs").apply { writeText("") })!!)!!
        // Each text-range spot covers the one character at start and is labelled here.
        fun at(start: Int) = SecondarySpot.Pointer.TextRangeBased(pointers.createSmartPsiFileRangePointer(file, TextRange(start, start + 1)), "here")
        val spots = listOf(at(3), SecondarySpot.Pointer.PsiBased(pointers.createSmartPsiElementPointer(other), "elsewhere"))
        // The pair at(3) to at(20) gives the connection from offset 3 to the error at 20.
        val group = RsProblemGroup(SecondarySpot("E1", spots, at(3) to at(20)), false)
        val info = HighlightInfo.newHighlightInfo(HighlightInfoType.ERROR).range(20, 22).problemGroup(group).create()!!
        // Puts the error straight into the editor's markup over 20..22, with no linter run.
        UpdateHighlightersUtil.setHighlightersToEditor(project, editor.document, 0, 30, listOf(info), null, 1)
        val key = Registry.get("org.ixbetec.force.multispot.highlight.connections")
        key.setValue(true)
        editor.moveAndAwait(21, true)
        // The key is turned off as soon as the spots are shown; the connection built while it was
        // on is still checked afterwards.
        key.setValue(false)
        // The spot pointing into o.rs is not drawn.
        assertEquals(listOf("here"), editor.spots())
        val connection = editor.multispotHighlighting!!.connection!!
        assertEquals(listOf(3, 20, 20), listOf(connection.startOffset, connection.endOffset, connection.getOriginalErrorOffset()))
    }
}
