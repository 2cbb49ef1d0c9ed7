/*
 * Splits Rust source into the bracket, string-quote and punctuation events that the ML completion
 * enclosure checker consumes. RsLexer supplies tokens, and onToken forwards each non-empty one to
 * the collector through the first matching branch. Raw and ordinary string literals are reported
 * as an opening quote marker and, when present and well formed, a closing one. Tokens that match
 * no branch produce no event.
 */
package com.jetbrains.rust.inline.completion

import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.MLCompletionEnclosuresDefinition
import com.intellij.ml.inline.completion.impl.postprocessing.enclosure.MLCompletionLexerAdapter
import com.intellij.psi.tree.IElementType
import org.ixbetec.lang.core.lexer.RsLexer
import org.ixbetec.lang.core.psi.RsElementTypes.*
import org.ixbetec.lang.core.psi.RS_ALL_BRACES
import org.ixbetec.lang.core.psi.RS_ALL_STRING_LITERALS
import org.ixbetec.lang.core.psi.RS_RAW_LITERALS
import org.ixbetec.lang.core.psi.offsetsForText

/**
 * Operator and punctuation token types reported as specials, which is the last branch tested in
 * onToken.
 */
private val SPECIALS = setOf(COLONCOLON, COLON, SEMICOLON, COMMA, DOT,
                             DOTDOT, DOTDOTDOT, DOTDOTEQ,
                             EQ, EXCLEQ, EQEQ, EXCL,
                             PLUSEQ, PLUS, MINUSEQ, MINUS,
                             SHA, OREQ, ANDEQ, AND, OR,
                             LT, XOREQ, XOR, MULEQ, MUL,
                             DIVEQ, DIV, REMEQ, REM,
                             GT, ARROW, FAT_ARROW,
                             Q, T, AT, UNDERSCORE, DOLLAR)

class RsEnclosuresLexer(enclosures: MLCompletionEnclosuresDefinition) : MLCompletionLexerAdapter(enclosures) {
  override fun createBaseLexer(): RsLexer = RsLexer()

  override fun onToken(token: IElementType, text: String, offset: Int, collector: LexemesCollector) {
    // Empty token text yields nothing, which also keeps text.first() in the brace branch from
    // throwing.
    if (text.isEmpty()) return

    when {
      token in RS_ALL_BRACES -> {
        // Only the first character of the brace token is reported, at the token's own offset.
        collector.bracket(text.first(), offset)
      }
      // A literal spanning lines fails this guard and is tested against the later branches
      // instead.
      token in RS_RAW_LITERALS && '\n' !in text -> {
        val offsets = offsetsForText(token, text)
        val openDelim = offsets.openDelim
        val closeDelim = offsets.closeDelim
        if (openDelim == null) return
        // The open delimiter must be hashes followed by a quote, so a length of 3 expects the text
        // ##".
        val expectedOpenDelim = "#".repeat(openDelim.length - 1) + '"'
        if (text.substring(openDelim.startOffset, openDelim.endOffset) != expectedOpenDelim) return
        // The marker sits on the quote, which is the delimiter's last character, and carries the
        // text from the token start through that quote, including any prefix.
        collector.stringMarker('"', offset + openDelim.endOffset - 1,
                               text.substring(0, openDelim.endOffset))

        if (closeDelim == null) return
        // A close delimiter whose hash count differs from the opening one emits no closing marker,
        // though the opening marker is already sent.
        if (closeDelim.length != openDelim.length) return
        // For an open length of 3 the closing text must be "##.
        val expectedCloseDelim = "\"" + "#".repeat(openDelim.length - 1)
        if (text.substring(closeDelim.startOffset, closeDelim.endOffset) != expectedCloseDelim) return
        collector.stringMarker('"', offset + closeDelim.startOffset,
                               text.substring(closeDelim.startOffset))
      }
      token in RS_ALL_STRING_LITERALS && '\n' !in text -> {
        val offsets = offsetsForText(token, text)
        val openDelim = offsets.openDelim
        val closeDelim = offsets.closeDelim
        if (openDelim == null) return

        // Only one-character delimiters are handled, so a longer opening delimiter drops the
        // token, and a longer closing one only suppresses the closing marker.
        val openDelimOffset = openDelim.takeIf { it.length == 1 }?.startOffset ?: return
        val closeDelimOffset = closeDelim?.takeIf { it.length == 1 }?.startOffset

        // The delimiter character must be one the enclosures definition accepts as a string
        // marker.
        val quote = text.getOrNull(openDelimOffset)?.takeIf(enclosures::isStringMarker) ?: return
        collector.stringMarker(quote, offset + openDelimOffset, text.substring(0, openDelimOffset + 1))

        // The closing marker is sent only when its character matches the opening quote, and it
        // carries the text from the quote to the token end.
        if (closeDelimOffset != null &&
            text.getOrNull(closeDelimOffset)
              ?.takeIf { quote == it } != null) {
          collector.stringMarker(quote, offset + closeDelimOffset, text.substring(closeDelimOffset))
        }
      }
      token in SPECIALS -> {
        collector.special(text, offset)
      }
    }
  }
}
