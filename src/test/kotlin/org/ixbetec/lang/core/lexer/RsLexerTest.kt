/*
 * Checks the lexer by listing each token as its type and its exact source text, one per line, with
 * whitespace tokens dropped. The cases cover literal forms, nested and doc comments, how
 * punctuation is split, and input left unterminated.
 */
package org.ixbetec.lang.core.lexer

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class RsLexerTest {
    private fun tokens(text: String): String {
        val lexer = RsLexer()
        lexer.start(text)
        // The sequence ends when tokenType is null at the end of input; the token is read before
        // advance() moves on, so no token is skipped.
        return generateSequence { lexer.tokenType?.let { "$it ${text.substring(lexer.tokenStart, lexer.tokenEnd)}" }.also { lexer.advance() } }
            .filter { !it.startsWith("WHITE_SPACE") }.joinToString("\n")
    }

    /**
     * In r##"a"# "## the inner "# does not close the literal, since it needs as many hashes as the
     * opening; in 1..x.f the 1 stays an integer before .., while 2. at the end of input is a
     * float.
     */
    @Test
    fun `literals, raw strings with hashes and suffixes`() = assertEquals("""
        RAW_STRING_LITERAL r##"a"# "##
        RAW_BYTE_STRING_LITERAL br"x"
        RAW_CSTRING_LITERAL cr#"y"#s
        BYTE_STRING_LITERAL b"\""
        CSTRING_LITERAL c"z"
        CHAR_LITERAL '\''
        BYTE_LITERAL b'q'
        QUOTE_IDENTIFIER 'static
        FLOAT_LITERAL 1.5e3f32
        INTEGER_LITERAL 0x1F_u8
        INTEGER_LITERAL 1
        .. ..
        IDENTIFIER x
        . .
        IDENTIFIER f
        FLOAT_LITERAL 2.
        """.trimIndent(), tokens("""r##"a"# "## br"x" cr#"y"#s b"\"" c"z" '\'' b'q' 'static 1.5e3f32 0x1F_u8 1..x.f 2."""))

    @Test
    fun `comments nest and doc comments are told apart`() = assertEquals("""
        BLOCK_COMMENT /* a /* b */ c */
        EOL_DOC_COMMENT /// doc
        EOL_COMMENT //// not doc
        BLOCK_DOC_COMMENT /*! inner */
        """.trimIndent(), tokens("/* a /* b */ c */ /// doc\n//// not doc\n/*! inner */"))

    @Test
    fun `punctuation is greedy but greater-than stays single, unknown characters are bad`() = assertEquals("""
        <<= <<=
        > >
        > >
        = =
        ..= ..=
        :: ::
        => =>
        _ _
        BAD_CHARACTER €
        """.trimIndent(), tokens("<<= >>= ..= :: => _ €"))

    @Test
    fun `unterminated literals and comments run to the end`() {
        assertEquals("IDENTIFIER a\nSTRING_LITERAL \"b\nc", tokens("a \"b\nc"))
        // The closing quote lacks the # the opening had, so the literal runs on to the end.
        assertEquals("RAW_STRING_LITERAL r#\"x\"", tokens("r#\"x\""))
        assertEquals("BLOCK_COMMENT /* /* */", tokens("/* /* */"))
    }
}
