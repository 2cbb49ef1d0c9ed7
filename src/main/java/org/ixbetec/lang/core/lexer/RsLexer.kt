/*
 * Splits Rust text into tokens one at a time. start takes the buffer and scans the first token;
 * each advance scans the next one from where the last ended. Both leave the token's type and
 * half-open range in the three public fields. scan picks the kind from the first characters and
 * hands comments, chars and lifetimes, strings, raw strings and numbers to helpers that only move
 * tokenEnd. Otherwise it falls back to the longest punctuation match or a one-character bad token,
 * so every call consumes at least one character.
 */
package org.ixbetec.lang.core.lexer

import com.intellij.lexer.Lexer
import com.intellij.psi.TokenType
import com.intellij.psi.tree.IElementType
import org.ixbetec.lang.core.psi.RsElementTypes.*

private val KEYWORDS = listOf(AS, BREAK, CONST, CONTINUE, CRATE, DYN, ELSE, ENUM, EXTERN, FALSE, FN, FOR, IF, IMPL, IN, LET, LOOP,
    MATCH, MOD, MOVE, MUT, PUB, REF, RETURN, SELF, CSELF, STATIC, STRUCT, SUPER, TRAIT, TRUE, TYPE_KW, UNSAFE, USE, WHERE, WHILE,
    UNDERSCORE).associateBy { it.debugName }

/**
 * scan looks up the next three, then two, then one characters among these keys, so a longer key
 * wins over its prefix.
 */
private val PUNCTUATION = listOf(COLONCOLON, COLON, SEMICOLON, COMMA, DOT, DOTDOT, DOTDOTDOT, DOTDOTEQ, EQ, EXCLEQ, EQEQ, EXCL,
    PLUSEQ, PLUS, MINUSEQ, MINUS, SHA, OREQ, ANDEQ, AND, OR, LT, XOREQ, XOR, MULEQ, MUL, DIVEQ, DIV, REMEQ, REM, GT, ARROW,
    FAT_ARROW, Q, T, AT, DOLLAR, LTEQ, LTLT, LTLTEQ, ANDAND, OROR, LPAREN, RPAREN, LBRACK, RBRACK, LBRACE, RBRACE)
    .associateBy { it.debugName }

/**
 * Prefixes of literals that begin with a letter. Those ending in a quote start an ordinary quoted
 * literal at that quote; the others start a raw literal when hashes and a double quote follow.
 */
private val QUOTED = mapOf("b'" to BYTE_LITERAL, "b\"" to BYTE_STRING_LITERAL, "c\"" to CSTRING_LITERAL,
    "r" to RAW_STRING_LITERAL, "br" to RAW_BYTE_STRING_LITERAL, "cr" to RAW_CSTRING_LITERAL)

/**
 * The Rust lexer. `>` is always a token of its own (the parser joins `>>` and `>=`); an unterminated
 * literal or block comment runs to the end of the text.
 */
class RsLexer : Lexer() {
    private var text: CharSequence = ""
    // Null once the whole buffer is consumed, which tells callers that lexing is over.
    override var tokenType: IElementType? = null
    override var tokenStart = 0
    override var tokenEnd = 0

    override fun start(buffer: CharSequence) {
        text = buffer
        // Scanning restarts at offset 0, and the first token is ready when start returns.
        tokenEnd = 0
        advance()
    }

    override fun advance() {
        tokenStart = tokenEnd
        // At the end there is no token; tokenEnd stays put, so further calls stay at the end.
        if (tokenStart >= text.length) {
            tokenType = null
            return
        }
        tokenEnd = tokenStart
        tokenType = scan()
    }

    // Past the end this gives the NUL character, which matches none of the tests here, so
    // lookahead needs no bounds checks.
    private fun at(i: Int): Char = if (i < text.length) text[i] else '\u0000'
    private fun isIdentStart(c: Char) = c == '_' || c.isLetter()
    private fun isIdentPart(c: Char) = c == '_' || c.isLetterOrDigit()

    private fun skipWhile(cond: (Char) -> Boolean) {
        while (tokenEnd < text.length && cond(text[tokenEnd])) tokenEnd++
    }

    private fun scan(): IElementType {
        val i = tokenStart
        val c = text[i]
        when {
            c.isWhitespace() -> {
                skipWhile { it.isWhitespace() }
                return TokenType.WHITE_SPACE
            }
            c == '/' && at(i + 1) == '/' -> {
                skipWhile { it != '\n' }
                // `//!` and `///` are doc comments, but `////` and longer are plain ones; the
                // newline is left out of the token.
                val doc = at(i + 2) == '!' || at(i + 2) == '/' && at(i + 3) != '/'
                return if (doc) EOL_DOC_COMMENT else EOL_COMMENT
            }
            c == '/' && at(i + 1) == '*' -> return blockComment()
            c == '\'' -> return charOrLifetime()
            c == '"' -> return quoted(STRING_LITERAL, i)
            c.isDigit() -> return number()
            isIdentStart(c) -> {
                for ((prefix, type) in QUOTED) {
                    if (!text.startsWith(prefix, i)) continue
                    // For `b'`, `b"` and `c"` the literal is scanned from the quote, one past i.
                    if (prefix.length == 2 && prefix[1] in "'\"") return quoted(type, i + 1)
                    var q = i + prefix.length
                    // For `r#"x"#` one hash follows `r`, so q ends at i + 2 and raw gets one hash.
                    // Without a double quote the word is lexed as a plain identifier, as in
                    // `return`.
                    while (at(q) == '#') q++
                    if (at(q) == '"') return raw(type, q - i - prefix.length, q)
                }
                skipWhile(::isIdentPart)
                // A word is a keyword when its text equals one of KEYWORDS' debug names; otherwise
                // it is an identifier.
                return KEYWORDS[text.substring(i, tokenEnd)] ?: IDENTIFIER
            }
        }
        for (length in 3 downTo 1) {
            // Lengths that would run past the end are skipped.
            val type = PUNCTUATION[text.substring(i, (i + length).takeIf { it <= text.length } ?: continue)] ?: continue
            tokenEnd = i + length
            return type
        }
        // Any other character becomes a one-character bad token, so lexing still moves on.
        tokenEnd = i + 1
        return TokenType.BAD_CHARACTER
    }

    private fun blockComment(): IElementType {
        val i = tokenStart
        var depth = 0
        var j = i
        while (j < text.length) {
            when {
                text.startsWith("/*", j) -> { depth++; j += 2 }
                text.startsWith("*/", j) -> { j += 2; if (--depth == 0) break }
                else -> j++
            }
        }
        tokenEnd = minOf(j, text.length)
        val doc = at(i + 2) == '!' || at(i + 2) == '*' && at(i + 3) != '*' && at(i + 3) != '/'
        return if (doc) BLOCK_DOC_COMMENT else BLOCK_COMMENT
    }

    /** `'a'` and `'\n'` are chars; `'a` not followed by a quote is a lifetime. */
    private fun charOrLifetime(): IElementType {
        val i = tokenStart
        // A lifetime needs a letter or underscore right after the quote and no quote right after
        // that, so `'a'` goes straight to the char literal.
        if (isIdentStart(at(i + 1)) && at(i + 2) != '\'') {
            tokenEnd = i + 1
            skipWhile(::isIdentPart)
            // An identifier closed by a quote, as in `'ab'`, falls through and is rescanned as a
            // char literal from the same start.
            if (at(tokenEnd) != '\'') return QUOTE_IDENTIFIER
        }
        return quoted(CHAR_LITERAL, i)
    }

    /** A literal from the quote at [quote] to the closing one, escapes skipped, with its suffix. */
    private fun quoted(type: IElementType, quote: Int): IElementType {
        val q = text[quote]
        var j = quote + 1
        // A backslash skips the next character, so an escaped quote does not end the literal.
        while (j < text.length && text[j] != q) j += if (text[j] == '\\') 2 else 1
        // After a trailing backslash j can pass the end; minOf keeps tokenEnd within the text, and
        // an unclosed literal ends at the end.
        tokenEnd = minOf(j + 1, text.length)
        // Only a closed literal takes an identifier suffix after its quote.
        if (j < text.length) skipWhile(::isIdentPart)
        return type
    }

    private fun raw(type: IElementType, hashes: Int, quote: Int): IElementType {
        // The closing quote must be followed by as many hashes as opened it. For `r#"a"#`, `"#` is
        // found at 4, and tokenEnd becomes 4 + 1 + 1 = 6, the full length.
        val close = text.indexOf("\"" + "#".repeat(hashes), quote + 1)
        tokenEnd = if (close < 0) text.length else close + hashes + 1
        if (close >= 0) skipWhile(::isIdentPart)
        return type
    }

    private fun number(): IElementType {
        val i = tokenStart
        tokenEnd = i + 1
        // `0x`, `0o` and `0b` numbers take every letter, digit and underscore, so their digits and
        // suffix form one token, and they are never floats.
        if (text[i] == '0' && at(i + 1) in "xob") {
            tokenEnd = i + 2
            skipWhile { it == '_' || it.isLetterOrDigit() }
            return INTEGER_LITERAL
        }
        skipWhile { it == '_' || it.isDigit() }
        var float = false
        // A dot belongs to the number only when neither a second dot nor an identifier follows. So
        // `1..2` stays a range and `1.max(2)` a method call, while `1.5` and `1.` are floats.
        if (at(tokenEnd) == '.' && at(tokenEnd + 1) != '.' && !isIdentStart(at(tokenEnd + 1))) {
            float = true
            tokenEnd++
            skipWhile { it == '_' || it.isDigit() }
        }
        // An exponent needs a digit, or a sign and a digit, after `e`: `1e5` and `2E-3` are
        // floats, while in `1e` the `e` is left to the suffix.
        if (at(tokenEnd) in "eE" && (at(tokenEnd + 1).isDigit() || at(tokenEnd + 1) in "+-" && at(tokenEnd + 2).isDigit())) {
            float = true
            tokenEnd += 2
            skipWhile { it == '_' || it.isDigit() }
        }
        // A suffix such as `u8` or `f64` is joined to the number.
        skipWhile(::isIdentPart)
        return if (float) FLOAT_LITERAL else INTEGER_LITERAL
    }
}
