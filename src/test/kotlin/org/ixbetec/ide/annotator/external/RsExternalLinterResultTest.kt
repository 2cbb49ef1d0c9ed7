package org.ixbetec.ide.annotator.external

import com.intellij.codeInsight.daemon.impl.HighlightInfoType
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiManager
import java.nio.file.Path
import kotlin.io.path.writeText
import org.ixbetec.ide.annotator.external.RsExternalLinterResult.Message
import org.ixbetec.ide.annotator.external.RsExternalLinterResult.Span
import org.ixbetec.lang.utils.RsProblemGroup
import org.ixbetec.lang.utils.SecondarySpot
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
        val path = main.toString()
        // "// é€\n" is 9 bytes and 6 characters: `x` is at bytes 14..15
        fun span(start: Int, end: Int, primary: Boolean, label: String? = null, at: String = path) = Span(at, start, end, 1, 1, primary, label)
        val result = RsExternalLinterResult(listOf(
            Message("e", RsExternalLinterResult.Code("E1"), "error", listOf(span(14, 15, true), span(9, 13, false, "here"),
                span(14, 20, false, "overlaps"), span(9, 13, false, "elsewhere", "$dir/other.rs"), span(15, 16, false))),
            Message("w", null, "warning", listOf(span(9, 11, true))),
            Message("n", null, "note", listOf(span(9, 11, true))),
            Message("o", null, "error", listOf(span(0, 1, true, at = "$dir/other.rs"))),
        ), 0)
        val highlights = result.convertHighlightsForFile(file)
        assertEquals(listOf(HighlightInfoType.ERROR, HighlightInfoType.WARNING, HighlightInfoType.WEAK_WARNING), highlights.map { it.type })
        assertEquals(listOf(11 to 12, 6 to 8), highlights.take(2).map { it.startOffset to it.endOffset })
        assertEquals(listOf("e [E1]", "w"), highlights.take(2).map { it.description })
        val group = highlights[0].problemGroup as RsProblemGroup
        val spots = group.secondarySpots!!.spots!!.map { it as SecondarySpot.Pointer.TextRangeBased }
        assertEquals(listOf("here" to (6 to 10)), spots.map { it.description to it.textRange.range!!.let { r -> r.startOffset to r.endOffset } })
        assertEquals("E1", group.secondarySpots!!.errorCode)
        assertEquals(true, group.isFromExternalLinter)
        assertEquals(false, hasErrors(RsExternalLinterResult(result.messages.drop(1).take(2), 0)))
    }
}
