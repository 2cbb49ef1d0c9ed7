// Stand-in for the host's Lexer: runs over a text, one token at a time.
package com.intellij.lexer

import com.intellij.psi.tree.IElementType

abstract class Lexer {
    abstract fun start(buffer: CharSequence)
    /** The current token, null at the end of the text. */
    abstract val tokenType: IElementType?
    abstract val tokenStart: Int
    abstract val tokenEnd: Int
    abstract fun advance()
}
