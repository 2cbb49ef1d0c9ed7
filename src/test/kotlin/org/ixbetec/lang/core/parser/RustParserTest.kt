/*
 * Parses Rust snippets into a PSI file and checks the tree it gives: that a syntax error becomes
 * an error element while the text is kept whole and later items still parse, and that expressions
 * nest by operator precedence. errors lists each error element's range and message in traversal
 * order.
 */
package org.ixbetec.lang.core.parser

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiErrorElement
import com.intellij.psi.SyntaxTraverser
import org.ixbetec.lang.core.psi.*
import org.ixbetec.lang.core.psi.ext.block
import org.ixbetec.lang.core.psi.ext.itemsAndMacros
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class RustParserTest {
    private fun parse(text: String) = RsPsiFactory(Project(null, "test")).createPsiFile(text)

    private fun errors(file: RsFile) =
        SyntaxTraverser.psiTraverser(file).filterIsInstance<PsiErrorElement>().map { "${it.textRange} ${it.errorDescription}" }

    @Test
    fun `a syntax error is kept where it is and parsing goes on`() {
        val text = """
            use a::{b, c::d};
            fn f(x: u8) -> u8 { let y = x + ; y }
            struct S { a: u8 }
        """.trimIndent()
        val file = parse(text)
        assertEquals(text, file.text)
        // The second line starts at offset 18 after 17 characters and a newline, and its ';' is
        // its 33rd character, so the empty error sits at 50, right where the expression is
        // missing.
        assertEquals(listOf("(50,50) expression expected, got ';'"), errors(file))
        // The destructuring assumes exactly three top-level items in order.
        val (use, fn, struct) = file.itemsAndMacros
        assertEquals(listOf("b", "c::d"), (use as RsUseItem).useSpeck!!.useGroup!!.useSpeckList.map { it.text })
        assertEquals("{ let y = x + ; y }", (fn as RsFunction).block!!.text)
        assertEquals("a: u8", (struct as RsStructItem).blockFields!!.namedFieldDeclList.single().text)
    }

    @Test
    fun `expressions bind by precedence and statements end at semicolons or blocks`() {
        val file = parse("fn f() { a = b || c && d + e * f as u8 >> 2; if x { y } -z; return }")
        val body = (file.itemsAndMacros.single() as RsFunction).block!!
        val stmts = body.children.filterIsInstance<RsExprStmt>()
        assertEquals(emptyList<String>(), errors(file))
        fun tree(e: RsExpr): String =
            e.children.filterIsInstance<RsExpr>().takeIf { it.isNotEmpty() }?.joinToString(" ", "(", ")") { tree(it) } ?: e.text
        // Each node prints its child expressions in parentheses, or its text when it has none, so
        // = is on top, then ||, &&, >> over the sum and 2, + over d and the product, and the cast
        // keeps only f, since u8 is a type.
        assertEquals("(a (b (c ((d (e (f))) 2))))", tree(stmts[0].expr!!))
        // if x { y } ends its statement at the block with no semicolon, so -z starts a new
        // statement instead of subtracting.
        assertEquals(listOf("if x { y }", "-z;"), stmts.drop(1).map { it.text })
        // The final return, with no semicolon, stays an expression of the block rather than a
        // statement.
        assertEquals(RsRetExpr::class, body.children.last { it is RsExpr }::class)
    }
}
