/*
 * Wraps a literal token's node, classing it as char or string and giving its quote offsets.
 */
package org.ixbetec.lang.core.psi

import com.intellij.lang.ASTNode
import org.ixbetec.lang.core.psi.RsElementTypes.*

sealed class RsLiteralKind(val node: ASTNode) {
    // Worked out once on first use; later edits to the node don't change it.
    val offsets: LiteralOffsets by lazy { offsetsForText(node.elementType, node.text) }

    /** True when the closing quote is missing. */
    val hasUnpairedQuotes: Boolean get() = offsets.closeDelim == null

    class String(node: ASTNode) : RsLiteralKind(node)
    class Char(node: ASTNode) : RsLiteralKind(node)

    companion object {
        fun fromAstNode(node: ASTNode): RsLiteralKind? = when (node.elementType) {
            // Must come before the set test, because RS_ALL_STRING_LITERALS also holds these two
            // types.
            CHAR_LITERAL, BYTE_LITERAL -> Char(node)
            in RS_ALL_STRING_LITERALS -> String(node)
            else -> null
        }
    }
}
