// Stand-in for the host's PsiBuilder: tokens of a text, markers that a parser sets, and the tree they make.
package com.intellij.lang

import com.intellij.psi.TokenType
import com.intellij.psi.impl.source.tree.*
import com.intellij.psi.tree.IElementType
import com.intellij.psi.tree.TokenSet

/** Whitespace and comment tokens are skipped by the parser and land between the nodes it makes. */
class PsiBuilder(private val definition: ParserDefinition, private val text: CharSequence, private val root: CompositePsiElement) {
    private val types = ArrayList<IElementType>()
    private val starts = ArrayList<Int>()
    private val skipped = TokenSet.orSet(definition.getWhitespaceTokens(), definition.getCommentTokens())
    private var pos = 0
    private var consumed = 0
    private val events = ArrayList<Any>()

    init {
        val lexer = definition.createLexer(null)
        lexer.start(text)
        while (true) {
            types += lexer.tokenType ?: break
            starts += lexer.tokenStart
            lexer.advance()
        }
        starts += text.length
    }

    private fun skip(): Int {
        while (pos < types.size && types[pos] in skipped) pos++
        return pos
    }

    val tokenType: IElementType? get() = types.getOrNull(skip())
    val tokenText: String? get() = if (skip() < types.size) text.substring(starts[pos], starts[pos + 1]) else null

    fun eof(): Boolean = tokenType == null

    fun advanceLexer() {
        if (skip() < types.size) consumed = ++pos
    }

    /** The type of the [steps]-th significant token after the current one. */
    fun lookAhead(steps: Int): IElementType? {
        var i = skip()
        repeat(steps) {
            i++
            while (i < types.size && types[i] in skipped) i++
        }
        return types.getOrNull(i)
    }

    /** The type of the [steps]-th token after the current one, whitespace and comments counted. */
    fun rawLookup(steps: Int): IElementType? = types.getOrNull(skip() + steps)

    fun mark(): Marker = Marker(skip(), consumed).also { events += it }

    fun error(message: String) = mark().error(message)

    private class Done(val marker: Marker)

    inner class Marker internal constructor(internal val startIndex: Int, private val consumedAtStart: Int) {
        internal var type: IElementType? = null
        internal var message = ""
        internal var endIndex = 0

        fun precede(): Marker = Marker(startIndex, consumedAtStart).also { events.add(events.indexOf(this), it) }

        // Markers opened after this one and not yet done are not checked, unlike the host, which
        // throws when done() would close over them.
        fun done(type: IElementType) {
            this.type = type
            endIndex = maxOf(startIndex, consumed)
            events += Done(this)
        }

        fun drop() {
            events.remove(this)
        }

        fun rollbackTo() {
            events.subList(events.indexOf(this), events.size).clear()
            pos = startIndex
            consumed = consumedAtStart
        }

        fun error(message: String) {
            this.message = message
            done(TokenType.ERROR_ELEMENT)
        }
    }

    /** Builds the tree under the root from the markers set; the outermost marker is the root. */
    val treeBuilt: ASTNode
        get() {
            val stack = ArrayList<CompositePsiElement>()
            var token = 0
            fun flush(upTo: Int) {
                while (token < upTo) {
                    val type = types[token]
                    val leaf = when (type) {
                        in definition.getWhitespaceTokens() -> PsiWhiteSpaceImpl(type)
                        in definition.getCommentTokens() -> PsiCommentImpl(type)
                        else -> LeafPsiElement(type)
                    }
                    leaf.start = starts[token]
                    leaf.end = starts[++token]
                    stack.last().add(leaf)
                }
            }
            for (event in events) {
                if (event is Marker) {
                    // The outermost marker's own type is ignored and the given root is used,
                    // whereas the host builds the root from that marker's type.
                    val node = if (stack.isEmpty()) root else {
                        flush(event.startIndex)
                        (if (event.type == TokenType.ERROR_ELEMENT) PsiErrorElementImpl(event.message)
                        else definition.createElement(event.type!!) as CompositePsiElement).also { stack.last().add(it) }
                    }
                    node.start = if (stack.isEmpty()) 0 else starts[event.startIndex]
                    stack += node
                } else {
                    val marker = (event as Done).marker
                    // When the root closes, every token still left goes under it, consumed or not;
                    // the host instead reports tokens left outside the root element.
                    flush(if (stack.size == 1) types.size else marker.endIndex)
                    stack.removeAt(stack.size - 1).end = starts[token]
                }
            }
            return root
        }
}
