/*
 * Token sets grouping braces, raw literals, all quoted literals and comments, for membership tests
 * on element types.
 */
package org.ixbetec.lang.core.psi

import com.intellij.psi.tree.TokenSet
import org.ixbetec.lang.core.psi.RsElementTypes.*

val RS_ALL_BRACES = TokenSet.create(LPAREN, RPAREN, LBRACK, RBRACK, LBRACE, RBRACE)
/**
 * offsetsForText switches to hash-delimited parsing for exactly these three types.
 */
val RS_RAW_LITERALS = TokenSet.create(RAW_STRING_LITERAL, RAW_BYTE_STRING_LITERAL, RAW_CSTRING_LITERAL)

/** Char and byte literals count as string literals. */
val RS_ALL_STRING_LITERALS = TokenSet.orSet(
    TokenSet.create(STRING_LITERAL, BYTE_STRING_LITERAL, CSTRING_LITERAL, CHAR_LITERAL, BYTE_LITERAL), RS_RAW_LITERALS)

val RS_COMMENTS = TokenSet.create(EOL_COMMENT, BLOCK_COMMENT, EOL_DOC_COMMENT, BLOCK_DOC_COMMENT)
