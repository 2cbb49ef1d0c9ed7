// Stand-in for the ML completion plug-in's enclosure lexing: brackets and string markers known, and a lexer adapter gathering lexemes.
package com.intellij.ml.inline.completion.impl.postprocessing.enclosure

import com.intellij.lexer.Lexer
import com.intellij.psi.tree.IElementType

class MLCompletionEnclosuresDefinition {
    fun isBracket(c: Char): Boolean = c in "()[]{}"
    fun isStringMarker(c: Char): Boolean = c in "\"'"
}

data class Lexeme(val kind: Kind, val offset: Int, val text: String) {
    enum class Kind { BRACKET, STRING_MARKER, SPECIAL }
}

interface MLCompletionLexer {
    fun tokenize(text: String): List<Lexeme>
}

/** Runs the base lexer over a text and lets [onToken] turn each token into lexemes. */
abstract class MLCompletionLexerAdapter(protected val enclosures: MLCompletionEnclosuresDefinition) : MLCompletionLexer {
    abstract fun createBaseLexer(): Lexer

    abstract fun onToken(token: IElementType, text: String, offset: Int, collector: LexemesCollector)

    override fun tokenize(text: String): List<Lexeme> {
        val collector = LexemesCollector()
        val lexer = createBaseLexer()
        lexer.start(text)
        while (true) {
            onToken(lexer.tokenType ?: break, text.substring(lexer.tokenStart, lexer.tokenEnd), lexer.tokenStart, collector)
            lexer.advance()
        }
        return collector.lexemes
    }

    inner class LexemesCollector {
        val lexemes = mutableListOf<Lexeme>()

        fun bracket(c: Char, offset: Int) {
            if (enclosures.isBracket(c)) lexemes += Lexeme(Lexeme.Kind.BRACKET, offset, c.toString())
        }

        fun stringMarker(c: Char, offset: Int, text: String) {
            if (enclosures.isStringMarker(c)) lexemes += Lexeme(Lexeme.Kind.STRING_MARKER, offset, text)
        }

        fun special(text: String, offset: Int) {
            lexemes += Lexeme(Lexeme.Kind.SPECIAL, offset, text)
        }
    }
}
