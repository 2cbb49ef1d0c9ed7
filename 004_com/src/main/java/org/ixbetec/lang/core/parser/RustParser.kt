package org.ixbetec.lang.core.parser

import com.intellij.lang.ASTNode
import com.intellij.lang.PsiBuilder
import com.intellij.lang.PsiParser
import com.intellij.psi.tree.IElementType
import com.intellij.psi.tree.TokenSet
import org.ixbetec.lang.core.psi.RS_ALL_STRING_LITERALS
import org.ixbetec.lang.core.psi.RsElementTypes.*

private val LITERALS = TokenSet.orSet(RS_ALL_STRING_LITERALS, TokenSet.create(INTEGER_LITERAL, FLOAT_LITERAL, TRUE, FALSE))
private val PATH_START = TokenSet.create(IDENTIFIER, SELF, CSELF, SUPER, CRATE, COLONCOLON, LT)
private val SEGMENT = TokenSet.create(IDENTIFIER, SELF, CSELF, SUPER, CRATE)
private val NOT_BINDING = TokenSet.create(COLONCOLON, LPAREN, LBRACE, EXCL, DOTDOT, DOTDOTEQ, DOTDOTDOT)
private val ASSIGN_OPS = TokenSet.create(EQ, PLUSEQ, MINUSEQ, MULEQ, DIVEQ, REMEQ, XOREQ, ANDEQ, OREQ, LTLTEQ)
private val STOP = TokenSet.create(SEMICOLON, RBRACE, RPAREN, RBRACK, COMMA, FAT_ARROW)
private val OPEN = TokenSet.create(LPAREN, LBRACK, LBRACE)
private val CLOSE = TokenSet.create(RPAREN, RBRACK, RBRACE)
private val BLOCK_LIKE = TokenSet.create(IF, MATCH, LOOP, WHILE, FOR, LBRACE, UNSAFE, QUOTE_IDENTIFIER)
private val PRECEDENCE = mapOf(OROR to 3, ANDAND to 4, EQEQ to 5, EXCLEQ to 5, LT to 5, LTEQ to 5, OR to 6, XOR to 7, AND to 8,
    LTLT to 9, PLUS to 10, MINUS to 10, MUL to 11, DIV to 11, REM to 11, AS to 12)
private const val EXPR_PATH = 0
private const val TYPE_PATH = 1
private const val USE_PATH = 2

/**
 * The recursive-descent parser of Rust files. Every token ends up a leaf of the tree; a syntax
 * error becomes an error element and parsing goes on after it.
 */
class RustParser : PsiParser {
    private lateinit var b: PsiBuilder
    /** Set in conditions, where `x {` opens the block and not a struct literal. */
    private var noStruct = false

    override fun parse(root: IElementType, builder: PsiBuilder): ASTNode {
        b = builder
        val file = b.mark()
        items(false)
        file.done(root)
        return b.treeBuilt
    }

    private fun at(type: IElementType) = b.tokenType == type
    private fun atIdent(text: String) = at(IDENTIFIER) && b.tokenText == text
    private fun la(steps: Int) = b.lookAhead(steps)
    private fun adv() = b.advanceLexer()
    private fun eat(type: IElementType): Boolean = at(type).also { if (it) adv() }
    private fun found() = b.tokenText?.let { "'$it'" } ?: "end of file"
    private fun err(what: String) = b.error("$what expected, got ${found()}")

    private fun expect(type: IElementType, what: String = "'$type'"): Boolean = eat(type) || false.also { err(what) }

    /** Wraps the current token in an error element. */
    private fun errorToken(what: String) {
        val m = b.mark()
        val message = "$what expected, got ${found()}"
        adv()
        m.error(message)
    }

    /** A comma-separated run of [element]s from the opening token to [close], as a node of [type] if given. */
    private fun list(close: IElementType, type: IElementType?, element: () -> Unit) {
        val m = b.mark()
        val outer = noStruct
        noStruct = false
        adv()
        while (!at(close) && !b.eof()) {
            element()
            if (!at(close) && !expect(COMMA, "',' or '$close'")) break
        }
        expect(close)
        noStruct = outer
        if (type != null) m.done(type) else m.drop()
    }

    private fun tokenTree() {
        if (b.tokenType !in OPEN) return err("'(', '[' or '{'")
        var depth = 0
        do {
            if (b.tokenType in OPEN) depth++ else if (b.tokenType in CLOSE) depth--
            adv()
        } while (depth > 0 && !b.eof())
    }

    /** Tokens from `<` to the matching `>`. */
    private fun balanced(type: IElementType) {
        val m = b.mark()
        var depth = 0
        do {
            if (at(LT)) depth++ else if (at(GT)) depth--
            adv()
        } while (depth > 0 && !b.eof())
        m.done(type)
    }

    private fun attrs(inner: Boolean): Boolean {
        var any = false
        while (at(SHA) && (la(1) == EXCL) == inner) {
            val m = b.mark()
            adv()
            eat(EXCL)
            if (at(LBRACK)) tokenTree() else err("'['")
            m.done(if (inner) INNER_ATTR else OUTER_ATTR)
            any = true
        }
        return any
    }

    private fun vis(): Boolean {
        if (!at(PUB)) return false
        val m = b.mark()
        adv()
        if (at(LPAREN) && la(1) in TokenSet.create(CRATE, SELF, SUPER, IN)) tokenTree()
        m.done(VIS)
        return true
    }

    private fun qualifier(): Boolean {
        val next = la(1)
        val extern = at(EXTERN) && (next == FN || next == STRING_LITERAL && la(2) == FN)
        if (!(extern || at(CONST) && (next == FN || next == UNSAFE || next == EXTERN) || at(UNSAFE) && next != LBRACE ||
                (atIdent("async") || atIdent("default")) && next in TokenSet.create(FN, UNSAFE, IMPL, TYPE_KW, CONST))) return false
        adv()
        if (extern) eat(STRING_LITERAL)
        return true
    }

    private fun items(inner: Boolean) {
        attrs(true)
        while (!b.eof() && !(inner && at(RBRACE))) if (!item(false)) errorToken("item")
    }

    private fun item(inBlock: Boolean): Boolean {
        val m = b.mark()
        var any = attrs(false) or vis()
        while (qualifier()) any = true
        val type = when {
            eat(USE) -> {
                useSpeck()
                expect(SEMICOLON)
                USE_ITEM
            }
            eat(FN) -> function()
            at(STRUCT) || atIdent("union") && la(1) == IDENTIFIER -> struct()
            eat(ENUM) -> enum()
            at(TRAIT) || atIdent("auto") && la(1) == TRAIT -> trait()
            eat(IMPL) -> impl()
            eat(MOD) -> {
                expect(IDENTIFIER, "identifier")
                if (at(LBRACE)) {
                    adv()
                    items(true)
                    expect(RBRACE)
                    MOD_ITEM
                } else MOD_DECL_ITEM.also { expect(SEMICOLON, "';' or '{'") }
            }
            eat(CONST) || eat(STATIC) -> {
                eat(MUT)
                if (!eat(UNDERSCORE)) expect(IDENTIFIER, "identifier")
                if (eat(COLON)) type()
                if (eat(EQ)) exprOrError()
                expect(SEMICOLON)
                CONSTANT
            }
            eat(TYPE_KW) -> {
                expect(IDENTIFIER, "identifier")
                generics()
                if (eat(COLON)) bounds()
                whereClause()
                if (eat(EQ)) type()
                expect(SEMICOLON)
                TYPE_ALIAS
            }
            atIdent("macro_rules") && la(1) == EXCL -> {
                adv()
                adv()
                expect(IDENTIFIER, "identifier")
                macroBody()
                MACRO
            }
            eat(EXTERN) -> if (eat(CRATE)) {
                if (!eat(SELF)) expect(IDENTIFIER, "identifier")
                if (eat(AS)) expect(IDENTIFIER, "identifier")
                expect(SEMICOLON)
                EXTERN_CRATE_ITEM
            } else {
                eat(STRING_LITERAL)
                members()
                FOREIGN_MOD_ITEM
            }
            !inBlock && b.tokenType in PATH_START -> {
                path(EXPR_PATH)
                expect(EXCL)
                eat(IDENTIFIER)
                macroBody()
                MACRO_CALL
            }
            else -> null
        }
        when {
            type != null -> m.done(type)
            any -> m.error("item expected, got ${found()}")
            else -> m.drop()
        }
        return type != null || any
    }

    private fun macroBody() {
        val braces = at(LBRACE)
        tokenTree()
        if (!braces) expect(SEMICOLON)
    }

    private fun function(): IElementType {
        expect(IDENTIFIER, "identifier")
        generics()
        if (at(LPAREN)) list(RPAREN, VALUE_PARAMETER_LIST) {
            val p = b.mark()
            attrs(false)
            if (!eat(DOTDOTDOT)) {
                pattern(false)
                if (eat(COLON)) type()
            }
            p.done(VALUE_PARAMETER)
        } else err("'('")
        if (at(ARROW)) {
            val r = b.mark()
            adv()
            type()
            r.done(RET_TYPE)
        }
        whereClause()
        if (at(LBRACE)) block() else expect(SEMICOLON, "'{' or ';'")
        return FUNCTION
    }

    private fun generics() {
        if (at(LT)) balanced(TYPE_PARAMETER_LIST)
    }

    private fun whereClause() {
        if (!at(WHERE)) return
        val m = b.mark()
        while (!b.eof() && !at(LBRACE) && !at(SEMICOLON)) adv()
        m.done(WHERE_CLAUSE)
    }

    private fun struct(): IElementType {
        adv()
        expect(IDENTIFIER, "identifier")
        generics()
        whereClause()
        when {
            at(LBRACE) -> blockFields()
            at(LPAREN) -> {
                list(RPAREN, TUPLE_FIELDS) {
                    val f = b.mark()
                    attrs(false)
                    vis()
                    type()
                    f.done(TUPLE_FIELD_DECL)
                }
                whereClause()
                expect(SEMICOLON)
            }
            else -> expect(SEMICOLON, "'{', '(' or ';'")
        }
        return STRUCT_ITEM
    }

    private fun blockFields() = list(RBRACE, BLOCK_FIELDS) {
        val f = b.mark()
        attrs(false)
        vis()
        expect(IDENTIFIER, "field name")
        expect(COLON)
        type()
        if (eat(EQ)) exprOrError()
        f.done(NAMED_FIELD_DECL)
    }

    private fun enum(): IElementType {
        expect(IDENTIFIER, "identifier")
        generics()
        whereClause()
        if (at(LBRACE)) list(RBRACE, ENUM_BODY) {
            val v = b.mark()
            attrs(false)
            vis()
            expect(IDENTIFIER, "variant name")
            if (at(LBRACE)) blockFields() else if (at(LPAREN)) list(RPAREN, TUPLE_FIELDS) {
                val f = b.mark()
                attrs(false)
                type()
                f.done(TUPLE_FIELD_DECL)
            }
            if (eat(EQ)) exprOrError()
            v.done(ENUM_VARIANT)
        } else err("'{'")
        return ENUM_ITEM
    }

    private fun trait(): IElementType {
        if (!eat(TRAIT)) {
            adv()
            adv()
        }
        expect(IDENTIFIER, "identifier")
        generics()
        if (eat(COLON)) bounds()
        whereClause()
        if (eat(EQ)) {
            bounds()
            expect(SEMICOLON)
        } else members()
        return TRAIT_ITEM
    }

    /** `impl Trait for Type` has a trait ref and the type; `impl Type` only the type. */
    private fun impl(): IElementType {
        generics()
        eat(EXCL)
        val t = b.mark()
        type()
        if (at(FOR)) {
            t.rollbackTo()
            val r = b.mark()
            path(TYPE_PATH)
            r.done(TRAIT_REF)
            adv()
            type()
        } else t.drop()
        whereClause()
        members()
        return IMPL_ITEM
    }

    private fun members() {
        if (!at(LBRACE)) return err("'{'")
        val m = b.mark()
        adv()
        items(true)
        expect(RBRACE)
        m.done(MEMBERS)
    }

    private fun useSpeck() {
        val m = b.mark()
        val glob = TokenSet.create(LBRACE, MUL)
        if (b.tokenType !in glob && !(at(COLONCOLON) && la(1) in glob)) path(USE_PATH)
        if (at(COLONCOLON) && la(1) in glob) adv()
        when {
            eat(MUL) -> {}
            at(LBRACE) -> list(RBRACE, USE_GROUP) { useSpeck() }
            eat(AS) -> if (!eat(UNDERSCORE)) expect(IDENTIFIER, "identifier")
        }
        m.done(USE_SPECK)
    }

    /** A path, flat: segments, `::` and type arguments; a use path stops before `::{` and `::*`. */
    private fun path(mode: Int) {
        val m = b.mark()
        if (at(LT)) {
            balanced(TYPE_ARGUMENT_LIST)
            expect(COLONCOLON)
        } else eat(COLONCOLON)
        while (true) {
            if (b.tokenType in SEGMENT) adv() else {
                err("identifier")
                break
            }
            if (mode == TYPE_PATH && at(LT)) typeArgs()
            if (mode == TYPE_PATH && at(LPAREN)) {
                list(RPAREN, TYPE_ARGUMENT_LIST) { type() }
                if (eat(ARROW)) type()
            }
            if (mode != USE_PATH && at(COLONCOLON) && la(1) == LT) {
                adv()
                typeArgs()
            }
            if (!at(COLONCOLON) || mode == USE_PATH && (la(1) == LBRACE || la(1) == MUL)) break
            adv()
        }
        m.done(PATH)
    }

    private fun typeArgs() = list(GT, TYPE_ARGUMENT_LIST) {
        when {
            eat(QUOTE_IDENTIFIER) -> {}
            at(IDENTIFIER) && la(1) == EQ -> {
                adv()
                adv()
                type()
            }
            at(IDENTIFIER) && la(1) == COLON -> {
                adv()
                adv()
                bounds()
            }
            at(LBRACE) || at(MINUS) || b.tokenType in LITERALS -> unary()
            else -> type()
        }
    }

    private fun bounds() {
        val m = b.mark()
        do {
            if (eat(QUOTE_IDENTIFIER)) continue
            val paren = eat(LPAREN)
            eat(Q)
            eat(T)
            eat(CONST)
            if (eat(FOR)) generics()
            path(TYPE_PATH)
            if (paren) expect(RPAREN)
        } while (eat(PLUS))
        m.done(TYPE_PARAM_BOUNDS)
    }

    private fun type(): Boolean {
        val m = b.mark()
        when {
            at(LPAREN) -> list(RPAREN, null) { type() }
            eat(EXCL) || eat(UNDERSCORE) -> {}
            at(AND) || at(ANDAND) -> {
                adv()
                eat(QUOTE_IDENTIFIER)
                eat(MUT)
                type()
            }
            eat(MUL) -> {
                if (!eat(MUT)) expect(CONST)
                type()
            }
            eat(LBRACK) -> {
                type()
                if (eat(SEMICOLON)) exprOrError()
                expect(RBRACK)
            }
            at(FN) || at(UNSAFE) || at(EXTERN) -> {
                eat(UNSAFE)
                if (eat(EXTERN)) eat(STRING_LITERAL)
                if (expect(FN) && at(LPAREN)) list(RPAREN, null) {
                    if (at(IDENTIFIER) && la(1) == COLON) {
                        adv()
                        adv()
                    }
                    type()
                }
                if (eat(ARROW)) type()
            }
            eat(FOR) -> {
                generics()
                type()
            }
            eat(IMPL) || eat(DYN) -> bounds()
            b.tokenType in PATH_START -> path(TYPE_PATH)
            else -> {
                m.drop()
                err("type")
                return false
            }
        }
        m.done(TYPE_REFERENCE)
        return true
    }

    private fun block() {
        val m = b.mark()
        val outer = noStruct
        noStruct = false
        adv()
        attrs(true)
        while (!at(RBRACE) && !b.eof()) statement()
        expect(RBRACE)
        noStruct = outer
        m.done(BLOCK)
    }

    private fun blockOrError() = if (at(LBRACE)) block() else err("'{'")

    /** A statement; an expression without `;` before `}` is the block's value and stays bare. */
    private fun statement() {
        if (eat(SEMICOLON)) return
        if (at(LET)) {
            val m = b.mark()
            adv()
            pattern()
            if (eat(COLON)) type()
            if (eat(EQ)) {
                exprOrError()
                if (eat(ELSE)) blockOrError()
            }
            expect(SEMICOLON)
            m.done(LET_DECL)
            return
        }
        if (item(true)) return
        val m = b.mark()
        val blockLike = b.tokenType in BLOCK_LIKE && !(at(UNSAFE) && la(1) != LBRACE)
        if ((if (blockLike) primary()?.let(::postfix) else exprMarker(1)) == null) {
            m.drop()
            return errorToken("expression")
        }
        when {
            eat(SEMICOLON) || blockLike && !at(RBRACE) -> m.done(EXPR_STMT)
            at(RBRACE) -> m.drop()
            else -> {
                m.done(EXPR_STMT)
                err("';'")
            }
        }
    }

    private fun exprOrError() {
        if (exprMarker(1) == null) err("expression")
    }

    private fun startsExpr() = !b.eof() && b.tokenType !in STOP && !(noStruct && at(LBRACE))

    /** The precedence of the binary operator at the caret and its number of tokens (`>>` is two `>`). */
    private fun binary(): Pair<Int, Int>? {
        val type = b.tokenType ?: return null
        if (type == GT) return when (b.rawLookup(1)) {
            GT -> if (b.rawLookup(2) == EQ) 1 to 3 else 9 to 2
            EQ -> 5 to 2
            else -> 5 to 1
        }
        return when (type) {
            in ASSIGN_OPS -> 1
            DOTDOT, DOTDOTEQ -> 2
            else -> PRECEDENCE[type]
        }?.let { it to 1 }
    }

    /** An expression whose operators bind at least as tight as [minPrecedence]; assignment is right-associative. */
    private fun exprMarker(minPrecedence: Int): PsiBuilder.Marker? {
        var lhs: PsiBuilder.Marker
        if (at(DOTDOT) || at(DOTDOTEQ)) {
            lhs = b.mark()
            adv()
            if (startsExpr()) exprMarker(3)
            lhs.done(RANGE_EXPR)
        } else lhs = unary() ?: return null
        while (true) {
            val (precedence, tokens) = binary() ?: break
            if (precedence < minPrecedence) break
            val m = lhs.precede()
            repeat(tokens) { adv() }
            when (precedence) {
                12 -> type().also { m.done(CAST_EXPR) }
                2 -> {
                    if (startsExpr()) exprMarker(3)
                    m.done(RANGE_EXPR)
                }
                else -> {
                    if (exprMarker(if (precedence == 1) 1 else precedence + 1) == null) err("expression")
                    m.done(BINARY_EXPR)
                }
            }
            lhs = m
        }
        return lhs
    }

    private fun unary(): PsiBuilder.Marker? {
        if (b.tokenType in TokenSet.create(MINUS, EXCL, MUL, AND, ANDAND)) {
            val m = b.mark()
            val ref = at(AND) || at(ANDAND)
            adv()
            if (ref) eat(MUT)
            if (unary() == null) err("expression")
            m.done(UNARY_EXPR)
            return m
        }
        return postfix(primary() ?: return null)
    }

    /** Calls, method calls, fields, indexing and `?` after [expr]. */
    private fun postfix(expr: PsiBuilder.Marker): PsiBuilder.Marker {
        var lhs = expr
        while (true) {
            var type = when {
                at(Q) -> TRY_EXPR
                at(LPAREN) -> CALL_EXPR
                at(LBRACK) -> INDEX_EXPR
                at(DOT) -> DOT_EXPR
                else -> return lhs
            }
            val m = lhs.precede()
            when (type) {
                TRY_EXPR -> adv()
                CALL_EXPR -> args()
                INDEX_EXPR -> list(RBRACK, null) { exprOrError() }
                else -> {
                    adv()
                    if (eat(IDENTIFIER)) {
                        if (at(COLONCOLON)) {
                            adv()
                            typeArgs()
                        }
                        if (at(LPAREN)) {
                            args()
                            type = METHOD_CALL_EXPR
                        }
                    } else if (!eat(INTEGER_LITERAL) && !eat(FLOAT_LITERAL)) err("field name")
                }
            }
            m.done(type)
            lhs = m
        }
    }

    private fun args() = list(RPAREN, VALUE_ARGUMENT_LIST) { exprOrError() }

    private fun condition() {
        val outer = noStruct
        noStruct = true
        exprOrError()
        noStruct = outer
    }

    private fun primary(): PsiBuilder.Marker? {
        val m = b.mark()
        if (at(QUOTE_IDENTIFIER) && la(1) == COLON) {
            adv()
            adv()
        }
        val type = when {
            b.tokenType in LITERALS -> LIT_EXPR.also { adv() }
            b.tokenType in PATH_START -> {
                path(EXPR_PATH)
                when {
                    eat(EXCL) -> {
                        tokenTree()
                        m.done(MACRO_CALL)
                        return m.precede().also { it.done(MACRO_EXPR) }
                    }
                    at(LBRACE) && !noStruct -> STRUCT_LITERAL.also {
                        list(RBRACE, STRUCT_LITERAL_BODY) {
                            if (eat(DOTDOT)) {
                                if (!at(RBRACE)) exprOrError()
                            } else {
                                val f = b.mark()
                                if (!eat(INTEGER_LITERAL)) expect(IDENTIFIER, "field name")
                                if (eat(COLON)) exprOrError()
                                f.done(STRUCT_LITERAL_FIELD)
                            }
                        }
                    }
                    else -> PATH_EXPR
                }
            }
            at(LPAREN) -> {
                var tuple = la(1) == RPAREN
                list(RPAREN, null) {
                    exprOrError()
                    if (at(COMMA)) tuple = true
                }
                if (tuple) TUPLE_EXPR else PAREN_EXPR
            }
            at(LBRACK) -> ARRAY_EXPR.also {
                list(RBRACK, null) {
                    exprOrError()
                    if (eat(SEMICOLON)) exprOrError()
                }
            }
            at(LBRACE) || (at(UNSAFE) || at(CONST)) && la(1) == LBRACE || atIdent("async") && la(1) in TokenSet.create(LBRACE, MOVE) -> {
                if (!at(LBRACE)) adv()
                eat(MOVE)
                block()
                BLOCK_EXPR
            }
            eat(IF) -> {
                condition()
                blockOrError()
                if (eat(ELSE)) if (at(IF)) primary() else blockOrError()
                IF_EXPR
            }
            eat(LET) -> {
                pattern()
                expect(EQ)
                if (exprMarker(5) == null) err("expression")
                LET_EXPR
            }
            eat(WHILE) -> WHILE_EXPR.also {
                condition()
                blockOrError()
            }
            eat(LOOP) -> LOOP_EXPR.also { blockOrError() }
            eat(FOR) -> {
                pattern()
                expect(IN)
                condition()
                blockOrError()
                FOR_EXPR
            }
            eat(MATCH) -> {
                condition()
                matchBody()
                MATCH_EXPR
            }
            eat(RETURN) -> RET_EXPR.also { if (startsExpr()) exprOrError() }
            eat(BREAK) -> {
                eat(QUOTE_IDENTIFIER)
                if (startsExpr()) exprOrError()
                BREAK_EXPR
            }
            eat(CONTINUE) -> CONT_EXPR.also { eat(QUOTE_IDENTIFIER) }
            at(OR) || at(OROR) || at(MOVE) || atIdent("async") && la(1) in TokenSet.create(MOVE, OR, OROR) -> {
                if (atIdent("async")) adv()
                eat(MOVE)
                if (!eat(OROR)) list(OR, VALUE_PARAMETER_LIST) {
                    val p = b.mark()
                    pattern(false)
                    if (eat(COLON)) type()
                    p.done(VALUE_PARAMETER)
                }
                if (eat(ARROW)) {
                    type()
                    blockOrError()
                } else exprOrError()
                LAMBDA_EXPR
            }
            else -> {
                m.drop()
                return null
            }
        }
        m.done(type)
        return m
    }

    private fun matchBody() {
        if (!at(LBRACE)) return err("'{'")
        val m = b.mark()
        val outer = noStruct
        noStruct = false
        adv()
        while (!at(RBRACE) && !b.eof()) {
            val arm = b.mark()
            attrs(false)
            pattern()
            if (eat(IF)) exprOrError()
            expect(FAT_ARROW)
            val blockLike = at(LBRACE)
            exprOrError()
            arm.done(MATCH_ARM)
            if (!eat(COMMA) && !at(RBRACE) && !blockLike) {
                err("',' or '}'")
                break
            }
        }
        expect(RBRACE)
        noStruct = outer
        m.done(MATCH_BODY)
    }

    /** A pattern; [alternatives] allows `A | B` (not in closure parameters). */
    private fun pattern(alternatives: Boolean = true) {
        val m = b.mark()
        if (alternatives) eat(OR)
        var count = 0
        do {
            singlePattern()
            count++
        } while (alternatives && eat(OR))
        if (count > 1) m.done(PAT) else m.drop()
    }

    private fun singlePattern() {
        val m = b.mark()
        val binding = at(IDENTIFIER) && la(1) !in NOT_BINDING || at(REF) || at(MUT) || at(SELF) && la(1) != COLONCOLON
        when {
            binding -> {
                eat(REF)
                eat(MUT)
                if (!eat(SELF)) expect(IDENTIFIER, "identifier")
                if (eat(AT)) singlePattern()
            }
            eat(UNDERSCORE) || eat(DOTDOT) -> {}
            at(AND) || at(ANDAND) -> {
                adv()
                eat(QUOTE_IDENTIFIER)
                eat(MUT)
                singlePattern()
            }
            at(LPAREN) -> list(RPAREN, null) { pattern() }
            at(LBRACK) -> list(RBRACK, null) { pattern() }
            b.tokenType in LITERALS || at(MINUS) -> {
                eat(MINUS)
                adv()
                rangeEnd()
            }
            b.tokenType in PATH_START -> {
                path(EXPR_PATH)
                when {
                    at(LPAREN) -> list(RPAREN, null) { pattern() }
                    at(LBRACE) -> list(RBRACE, null) {
                        if (at(IDENTIFIER) && la(1) == COLON) {
                            adv()
                            adv()
                            pattern()
                        } else singlePattern()
                    }
                    eat(EXCL) -> tokenTree()
                    else -> rangeEnd()
                }
            }
            else -> {
                m.drop()
                return err("pattern")
            }
        }
        m.done(if (binding) PAT_BINDING else PAT)
    }

    private fun rangeEnd() {
        if (!eat(DOTDOTEQ) && !eat(DOTDOTDOT) && !eat(DOTDOT)) return
        eat(MINUS)
        if (b.tokenType in LITERALS) adv() else if (b.tokenType in PATH_START) path(EXPR_PATH)
    }
}
