/*
 * Tells the ML inline completion kit which Rust PSI elements are string literals or comments, and
 * which quote opens a literal at a given offset. getQuote parses the element's node into a literal
 * kind, reads the opening delimiter of string and char literals, and returns it only when the
 * offset lies inside the literal, or at its end if the literal is unclosed.
 */
package com.jetbrains.rust.inline.completion

import com.intellij.ml.inline.completion.impl.kit.MLCompletionStringLiteralSupporter
import com.intellij.ml.inline.completion.impl.kit.Quote
import com.intellij.psi.PsiComment
import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiTreeUtil
import org.ixbetec.lang.core.psi.RS_ALL_STRING_LITERALS
import org.ixbetec.lang.core.psi.RsLiteralKind
import org.ixbetec.lang.core.psi.ext.elementType
import org.ixbetec.lang.core.psi.ext.endOffset
import org.ixbetec.lang.core.psi.ext.startOffset

internal object RsStringLiteralSupporter : MLCompletionStringLiteralSupporter() {
    override fun isStringElement(element: PsiElement): Boolean = element.elementType in RS_ALL_STRING_LITERALS

    override fun getQuote(element: PsiElement, offset: Int): Quote? {
        // Elements that do not parse as a literal yield no quote, and neither do literal kinds
        // other than string and char.
        val literal = RsLiteralKind.fromAstNode(element.node) ?: return null
        val openDelim = when (literal) {
            is RsLiteralKind.String -> literal.offsets.openDelim
            is RsLiteralKind.Char -> literal.offsets.openDelim
            else -> return null
        } ?: return null
        val hasCloseQuote = when (literal) {
            is RsLiteralKind.String -> !literal.hasUnpairedQuotes
            is RsLiteralKind.Char -> !literal.hasUnpairedQuotes
            else -> return null
        }

        // The delimiter offsets are relative to the literal's own text, so they index into
        // element.text and not into the file.
        val rawString = element.text.substring(openDelim.startOffset, openDelim.endOffset)
        val quote = Quote(rawString)
        // No quote at the literal's start offset, nor at its end offset when the literal is
        // closed.
        if (element.startOffset != offset && (!hasCloseQuote || offset != element.endOffset)) {
            return quote
        }
        return null
    }

    /**
     * The strict flag is false, so an element that is itself a comment counts, as does any element
     * nested inside one.
     */
    override fun isComment(element: PsiElement): Boolean = PsiTreeUtil.getParentOfType(element, PsiComment::class.java, false) != null
}
