/*
 * Tests the suggestion enricher of the full-line kit: a suggestion is placed at the $ mark of a
 * snippet in a project holding a util module and a module a, and each finding comes back either as
 * a correctness error with severity, range and source or as a plain highlight range. Also checks
 * how inspection problems map to severities and which inspections are picked as auto-applicable.
 */
package com.jetbrains.rust.inline.completion

import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.ml.inline.completion.features.correctness.CorrectnessError
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.Project
import com.jetbrains.rust.fullLine.RsFullLineSupporter
import org.ixbetec.lang.core.psi.RsElementTypes
import org.ixbetec.lang.core.psi.RsPsiFactory
import org.ixbetec.lang.core.psi.ext.elementType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class RsSuggestionEnricherTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Writes the helper modules before each call; the $ is removed from the text and its index
     * becomes the caret offset.
     */
    private fun check(text: String, suggestion: String): List<String> {
        Files.createDirectories(dir.resolve("src/a"))
        Files.writeString(dir.resolve("src/util.rs"), "pub fn helper() {}\npub fn twice() {}\npub trait Shout { fn shout(&self); }")
        Files.writeString(dir.resolve("src/a/mod.rs"), "pub fn twice() {}")
        val project = Project(dir.toString(), "test")
        val offset = text.indexOf("$")
        val file = RsPsiFactory(project).createPsiFile(text.replace("$", ""))
        val kit = RsFullLineSupporter()
        return kit.suggestionEnricher.enrich(EditorImpl(Document(file.text), project), file, offset, suggestion).map {
            if (it is CorrectnessError) "${it.severity} ${it.range} ${it.source}" else "highlight ${it.range}"
        }
    }

    @Test
    fun `each kind of finding and its severity`() {
        val body = "fn main() { let n = 1; $ }"
        // Error ranges count from the start of the suggestion, highlights from the start of the
        // file: helper lies at 8 to 14 in the suggestion and, with the caret at 23, at 31 to 37 in
        // the file.
        assertEquals(listOf("ACCEPTABLE (8,14) RsUnresolvedPath", "ACCEPTABLE (8,14) RsExperimentalUnresolvedPath", "highlight (31,37)"),
            check(body, "let h = helper();"))
        // For twice, which util and a both define, the same two path findings come back CRITICAL.
        assertEquals(listOf("CRITICAL (8,13) RsUnresolvedPath", "CRITICAL (8,13) RsExperimentalUnresolvedPath", "highlight (31,36)"),
            check(body, "let t = twice();"))
        assertEquals(listOf("ACCEPTABLE (2,7) RsUnresolvedMethod", "ACCEPTABLE (2,7) RsExperimentalUnresolvedMethod", "highlight (25,30)"),
            check(body, "n.shout();"))
        // A mismatched let gives the experimental check as ACCEPTABLE but the plain one as
        // CRITICAL, and no highlight.
        assertEquals(listOf("ACCEPTABLE (12,15) RsExperimentalTypeCheck", "CRITICAL (12,15) RsTypeCheck"), check(body, "let x: u8 = \"a\";"))
        // With the caret at 0 in an empty file both kinds of range coincide: the findings fall on
        // the semicolon at 16, the highlight on the name f at 3.
        assertEquals(listOf("ACCEPTABLE (16,17) RsExperimentalTypeCheck", "ACCEPTABLE (16,17) RsTypeCheck", "highlight (3,4)"),
            check("$", "fn f() -> u8 { 1; }"))
        // A parse error comes back CRITICAL with the parser's message as its source.
        assertEquals(listOf("CRITICAL (8,9) expression expected, got ';'"), check(body, "let x = ;"))
        // A suggestion that resolves gives only highlights, one per call: clone at 33 and main at
        // 42.
        assertEquals(listOf("highlight (33,38)", "highlight (42,46)"), check(body, "let c = n.clone(); main();"))
        // The missing semicolon before the caret is laid on the whole 10-character suggestion.
        assertEquals(listOf("CRITICAL (0,10) ';' expected, got 'let'"), check("fn main() { let n = 1 $ }", "let y = 2;"))
    }

    @Test
    fun `a problem on an expression statement is acceptable, outside the suggestion nothing`() {
        // Offset 9 is the literal 1; its parent is the expression statement, and the file's first
        // grandchild is the function.
        val file = RsPsiFactory(Project(null, "test")).createPsiFile("fn f() { 1; }")
        val literal = file.findElementAt(9)!!.parent!!
        val stmt = literal.parent!!
        val fn = file.firstChild!!.firstChild!!
        val checker = RsTypeCheckInspectionBasedChecker(experimental = false)
        // Of the four problems, the one spanning the whole function gives nothing; the other three
        // come back with ranges relative to offset 9, the statement "1;" as (0,2).
        val results = checker.convertInspectionsResults(file, 9, "1;", listOf(ProblemDescriptor(literal, literal, "", emptyList()),
            ProblemDescriptor(stmt, stmt, "", emptyList()), ProblemDescriptor(fn, literal, "", emptyList()), ProblemDescriptor(fn, fn, "", emptyList())))
        assertEquals(listOf("ACCEPTABLE (0,1)", "CRITICAL (0,2)", "CRITICAL (0,1)"), results.map { it as CorrectnessError }.map { "${it.severity} ${it.range}" })
        assertEquals(RsElementTypes.EXPR_STMT, stmt.elementType)
    }

    @Test
    fun `only enabled error-level inspections that are auto-applicable are picked`() {
        // Of all inspections only this one is picked.
        assertEquals(listOf("RsAssociatedTypeMismatch"), getAutoApplicableInspectionCheckers().map { it.toolWrapper.id })
    }
}
