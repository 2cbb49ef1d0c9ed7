/*
 * Splits the text of a quoted literal token into prefix, opening delimiter, value, closing
 * delimiter and suffix ranges, measured from the token's start; empty parts come back as null.
 */
package org.ixbetec.lang.core.psi

import com.intellij.openapi.util.TextRange
import com.intellij.psi.tree.IElementType

data class LiteralOffsets(
    val prefix: TextRange?,
    val openDelim: TextRange?,
    val value: TextRange?,
    val closeDelim: TextRange?,
    val suffix: TextRange?,
)

/**
 * Null for an empty or reversed span, so a missing part reads as null rather than as an empty
 * range.
 */
private fun range(start: Int, end: Int) = if (end > start) TextRange(start, end) else null

/**
 * The offsets of a quoted literal: `b"x"` has the prefix `b` and the delimiters `"`, `r##"a"##` the
 * prefix `r` and the delimiters `##"` and `"##`. An unterminated literal has no closing delimiter.
 */
fun offsetsForText(token: IElementType, text: String): LiteralOffsets {
    var start = 0
    while (start < text.length && text[start].isLetter()) start++
    if (token in RS_RAW_LITERALS) {
        val hashes = text.drop(start).takeWhile { it == '#' }.length
        // For `r##"a"##`, start is 1 and hashes 2, so open is 4, the closing `"##` is found at 5
        // and end is 8, giving value 4..5 and no suffix.
        val open = start + hashes + 1
        val close = text.indexOf("\"" + "#".repeat(hashes), open).takeIf { it >= 0 && open <= text.length }
        val end = close?.plus(hashes + 1) ?: text.length
        return LiteralOffsets(range(0, start), range(start, minOf(open, text.length)), range(open, close ?: text.length),
            close?.let { TextRange(it, end) }, range(end, text.length))
    }
    val quote = text.getOrNull(start) ?: return LiteralOffsets(range(0, start), null, null, null, null)
    var i = start + 1
    // A backslash skips the next character, so an escaped quote does not end the literal.
    while (i < text.length && text[i] != quote) i += if (text[i] == '\\') 2 else 1
    val close = i.takeIf { it < text.length }
    return LiteralOffsets(range(0, start), TextRange(start, start + 1), range(start + 1, close ?: text.length),
        close?.let { TextRange(it, it + 1) }, close?.let { range(it + 1, text.length) })
}
