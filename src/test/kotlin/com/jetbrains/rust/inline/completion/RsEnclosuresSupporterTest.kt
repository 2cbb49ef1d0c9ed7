/*
 * Tests the lexer that picks brackets, punctuation and string markers out of Rust text, and how
 * the string-literal supporter decides which quote a suggestion must close, judged by offset in a
 * parsed file.
 */
package com.jetbrains.rust.inline.completion

import com.intellij.openapi.project.Project
import org.ixbetec.lang.core.psi.RsPsiFactory
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class RsEnclosuresSupporterTest {
    /**
     * Renders each token as its offset joined to its text, separated by spaces, so one string pins
     * both.
     */
    private fun lexemes(text: String) = RsEnclosuresSupporter.lexer.tokenize(text).joinToString(" ") { "${it.offset}${it.text}" }

    @Test
    fun `brackets, string markers and specials`() {
        // String markers carry the offset of their quote, not of the r or b prefix: r#" begins at
        // 8 but is reported at 10, and its closer "# at 12.
        assertEquals("6= 10r#\" 12\"# 14; 17( 19, 21[ 23] 24) 25;", lexemes("""let s = r#"a"#; f(x, [1]);"""))
        assertEquals("1b\" 3\" 5' 7'", lexemes("""b"x" 'c'"""))
    }

    @Test
    fun `unpaired or multi-line literals give only what is sure`() {
        // An opener with two hashes is not closed by "#, so only the opener, at its quote offset
        // 3, comes out.
        assertEquals("3r##\"", lexemes("""r##"a"#"""))
        assertEquals("0\"", lexemes("\"abc"))
        // A string that spans a line break yields no tokens at all, not even its opener.
        assertEquals("", lexemes("\"a\nb\" r\"c\nd\""))
    }

    @Test
    fun `the quote to close depends on where the suggestion ends`() {
        val text = "fn f() { let s = \"abc\"; let r = r#\"x\"#; // \"c\n let u = \"open"
        val file = RsPsiFactory(Project(null, "test")).createPsiFile(text)
        fun quote(offset: Int) = file.findElementAt(offset)!!.takeIf { RsStringLiteralSupporter.isStringElement(it) }
            ?.let { RsStringLiteralSupporter.getQuote(it, offset)?.text ?: "none" }
        // At the opening quote nothing is needed, inside "abc the quote is ", and inside the raw
        // string it is #".
        val s = text.indexOf("\"abc")
        assertEquals(listOf("none", "\"", "#\""), listOf(quote(s), quote(s + 2), quote(text.indexOf("r#") + 3)))
        // A quote inside a line comment is not a string element, so no quote is asked for.
        assertEquals(null, quote(text.indexOf("\"c")))
        assertEquals(true, RsStringLiteralSupporter.isComment(file.findElementAt(text.indexOf("\"c"))!!))
        assertEquals("\"", quote(text.length - 2))
        val closed = file.findElementAt(s)!!
        val open = file.findElementAt(text.length - 1)!!
        // At the end of a closed literal nothing remains to close, while at the end of the file
        // the unterminated literal still needs ".
        assertEquals(null, RsStringLiteralSupporter.getQuote(closed, closed.textRange.endOffset))
        assertEquals("\"", RsStringLiteralSupporter.getQuote(open, text.length)?.text)
    }
}
