/*
 * Checks how RsExternalLinterResult turns linter messages into highlights for one file. Spans
 * carry byte offsets, while highlights use character offsets, so the file's first line holds
 * multibyte characters to make the two differ. Spans in other files are left out. Severities
 * error, warning and note map to ERROR, WARNING and WEAK_WARNING.
 */
package org.ixbetec.ide.annotator.external

import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiManager
import java.nio.file.Path
import kotlin.io.path.writeText
import org.ixbetec.ide.annotator.external.RsExternalLinterResult.*
import org.ixbetec.lang.utils.RsProblemGroup
import org.ixbetec.lang.utils.SecondarySpot.Pointer.TextRangeBased
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class RsExternalLinterResultTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `messages become highlights of their file`() {
        val main = dir.resolve("main.rs").apply { writeText("// é€\nfn f(x: i32) {}\n") }
        val file = PsiManager.getInstance(ProjectManager.getInstance().openProject(dir)).findFile(LocalFileSystem.getInstance().findFileByNioFile(main)!!)!!
        // "// é€\n": 9 bytes, 6 chars
        fun span(start: Int, end: Int, primary: Boolean, label: String? = null, at: Path = main) = Span(at.toString(), start, end, 1, 1, primary, label)
        val other = dir.resolve("o.rs")
        // The error's primary span 14..15 becomes 11..12, three less because é and € take one and
        // two extra UTF-8 bytes. Message o lies only in o.rs and yields no highlight.
        val result = RsExternalLinterResult(listOf(
            Message("e", Code("E1"), "error", listOf(span(14, 15, true), span(9, 13, false, "here"),
                span(14, 20, false, "overlaps"), span(9, 13, false, "elsewhere", other), span(15, 16, false))),
            Message("w", null, "warning", listOf(span(9, 11, true))),
            Message("n", null, "note", listOf(span(9, 11, true))),
            Message("o", null, "error", listOf(span(0, 1, true, at = other))),
        ), 0)
        val highlights = result.convertHighlightsForFile(file)
        assertEquals("[ERROR, WARNING, WEAK_WARNING]", highlights.map { it.severity }.toString())
        // An error code is added to the description in brackets.
        assertEquals(listOf("11 12 e [E1]", "6 8 w"), highlights.take(2).map { "${it.startOffset} ${it.endOffset} ${it.description}" })
        val group = highlights[0].problemGroup as RsProblemGroup
        // Of the four secondary spans only here is kept. The span covering the primary one, the
        // one in o.rs and the one without a label are all absent.
        val spot = group.secondarySpots!!.spots!!.single() as TextRangeBased
        // here's bytes 9..13 map to characters 6..10.
        assertEquals(listOf("here", 6, 10, "E1", true), listOf(spot.description, spot.textRange.range!!.startOffset, spot.textRange.range!!.endOffset, group.secondarySpots!!.errorCode, group.isFromExternalLinter))
        // Messages 1 and 2 are the warning and the note, so hasErrors is false for them.
        assertEquals(false, hasErrors(RsExternalLinterResult(result.messages.subList(1, 3), 0)))
    }
}
