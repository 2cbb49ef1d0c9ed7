/*
 * Builds the PSI tree of Rust source with the platform's PsiBuilder: a file root gets items, and
 * any other root gets one expression. Each construct has a method that opens a marker, advances
 * over tokens and closes the marker with an element type. Attributes, generic parameters, where
 * clauses and macro bodies are skipped as token runs rather than parsed. Expressions use
 * precedence climbing in expr, over unary, postfix and primary. The builder b and the noStruct
 * flag are the only shared state; b is set at the start of parse, and noStruct is saved and
 * restored around nested delimiters, blocks and conditions.
 */
package org.ixbetec.lang.core.parser

import com.intellij.lang.ASTNode
import com.intellij.lang.PsiBuilder
import com.intellij.lang.PsiParser
import com.intellij.psi.tree.IElementType
import com.intellij.psi.tree.TokenSet
import org.ixbetec.lang.core.psi.RS_ALL_STRING_LITERALS
import org.ixbetec.lang.core.psi.RsElementTypes.*

private val LITERALS = TokenSet.orSet(RS_ALL_STRING_LITERALS, TokenSet.create(INTEGER_LITERAL, FLOAT_LITERAL, TRUE, FALSE))
/**
 * A leading `::` is the only path start that is not itself a segment.
 */
private val PATH_START = TokenSet.create(IDENTIFIER, SELF, CSELF, SUPER, CRATE, COLONCOLON)
private val SEGMENT = TokenSet.create(IDENTIFIER, SELF, CSELF, SUPER, CRATE)
/**
 * After an identifier, these tokens make a path pattern (tuple struct, struct, turbofish, macro or
 * range) instead of a plain binding.
 */
private val NOT_BINDING = TokenSet.create(COLONCOLON, LPAREN, LBRACE, EXCL, DOTDOT, DOTDOTEQ)
private val ASSIGN_OPS = TokenSet.create(EQ, PLUSEQ, MINUSEQ, MULEQ, DIVEQ, REMEQ, XOREQ, ANDEQ, OREQ, LTLTEQ)
/**
 * startsExpr treats these as the end of an operand, so `return`, `break` and open ranges can stand
 * without one.
 */
private val STOP = TokenSet.create(SEMICOLON, RBRACE, RPAREN, RBRACK, COMMA, FAT_ARROW)
private val OPEN = TokenSet.create(LPAREN, LBRACK, LBRACE)
private val CLOSE = TokenSet.create(RPAREN, RBRACK, RBRACE)
/**
 * Expressions starting with these end in a block and can be statements without `;`; a label is
 * included because a loop or block follows it.
 */
private val BLOCK_LIKE = TokenSet.create(IF, MATCH, LOOP, WHILE, FOR, LBRACE, UNSAFE, QUOTE_IDENTIFIER)
private val UNARY = TokenSet.create(MINUS, EXCL, MUL, AND, ANDAND)
/**
 * Binding strengths of binary operators; binary() adds 1 for assignment and 2 for ranges and
 * assembles `>` forms from GT tokens, and 12 marks `as`, whose right side is a type.
 */
private val PRECEDENCE = mapOf(OROR to 3, ANDAND to 4, EQEQ to 5, EXCLEQ to 5, LT to 5, LTEQ to 5, OR to 6, XOR to 7, AND to 8,
    LTLT to 9, PLUS to 10, MINUS to 10, MUL to 11, DIV to 11, REM to 11, AS to 12)
/**
 * Expression paths take type arguments only after `::`, type paths also take `<...>` and `(...) ->
 * T` directly, and use paths stop before a group or glob.
 */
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
        // A file holds items; any other root (a code fragment) holds one expression.
        node(root) {
            if (root == RsParserDefinition.FILE) items(false) else {
                exprOrError()
                // Each leftover token becomes its own error element, so every token still lands
                // inside the root.
                while (!b.eof()) errorToken("end of the expression")
            }
        }
        return b.treeBuilt
    }

    private fun at(type: IElementType) = b.tokenType == type
    private fun la(steps: Int) = b.lookAhead(steps)
    private fun adv(tokens: Int = 1) = repeat(tokens) { b.advanceLexer() }
    /**
     * A false result consumes nothing, so callers can try the next alternative at the same token.
     */
    private fun eat(type: IElementType): Boolean = at(type).also { if (it) adv() }
    private fun found() = b.tokenText?.let { "'$it'" } ?: "end of file"
    private fun err(what: String) = b.error("$what expected, got ${found()}")
    /**
     * On a mismatch nothing is consumed and parsing resumes at the same token; at `x`,
     * expect(COMMA, "','") logs "',' expected, got 'x'" and returns false.
     */
    private fun expect(type: IElementType, what: String = "'$type'"): Boolean = eat(type) || false.also { err(what) }
    private fun name() = expect(IDENTIFIER, "identifier")
    /**
     * `async` is lexed as an identifier here, so it counts as a qualifier only when `fn` follows
     * directly.
     */
    private fun atAsyncFn() = at(IDENTIFIER) && b.tokenText == "async" && la(1) == FN

    /**
     * Returns the finished marker so callers can precede it, which is how expression nodes grow
     * around a left operand.
     */
    private inline fun node(type: IElementType, body: () -> Unit): PsiBuilder.Marker = b.mark().also {
        body()
        it.done(type)
    }

    /**
     * Consumes exactly one token into an error element, which keeps the loops that call it moving
     * forward.
     */
    private fun errorToken(what: String) {
        val m = b.mark()
        val message = "$what expected, got ${found()}"
        adv()
        m.error(message)
    }

    /** A comma-separated run of [element]s from the opening token to [close], as a node of [type] if given. */
    private fun list(close: IElementType, type: IElementType?, element: () -> Unit) {
        val m = b.mark()
        // Struct literals are allowed again inside any delimiters, even within a condition, as in
        // `if f(S {}) {`.
        withNoStruct(false) {
            adv()
            while (!at(close) && !b.eof()) {
                element()
                // A trailing comma is accepted because the loop rechecks the closer first; a
                // missing comma stops the loop, and the closer is then expected.
                if (!at(close) && !expect(COMMA, "',' or '$close'")) break
            }
            expect(close)
        }
        // Without a type the tokens stay in the parent node, as for tuples, tuple types and index
        // brackets.
        if (type != null) m.done(type) else m.drop()
    }

    private inline fun withNoStruct(value: Boolean, body: () -> Unit) {
        val outer = noStruct
        noStruct = value
        body()
        // Restoring the outer value keeps each nesting level's setting, so a block inside a
        // condition does not leave the flag cleared afterwards.
        noStruct = outer
    }

    /**
     * Skips one balanced run without checking that the delimiter kinds match; `[a(b)]` counts
     * depth 1, 2, 1, 0 and stops after `]`, and an unclosed run goes to end of file.
     */
    private fun tokenTree() {
        if (b.tokenType !in OPEN) return err("'(', '[' or '{'")
        var depth = 0
        do {
            if (b.tokenType in OPEN) depth++ else if (b.tokenType in CLOSE) depth--
            adv()
        } while (depth > 0 && !b.eof())
    }

    /**
     * Parameters are not parsed but counted through: `<T: A<B>>` counts 1, 2, 1, 0, since `>`
     * tokens arrive one at a time.
     */
    private fun generics() {
        if (!at(LT)) return
        node(TYPE_PARAMETER_LIST) {
            var depth = 0
            do {
                if (at(LT)) depth++ else if (at(GT)) depth--
                adv()
            } while (depth > 0 && !b.eof())
        }
    }

    private fun whereClause() {
        // A where clause covers everything up to the next `{` or `;`, where the body or terminator
        // begins.
        if (at(WHERE)) node(WHERE_CLAUSE) { while (!b.eof() && !at(LBRACE) && !at(SEMICOLON)) adv() }
    }

    private fun attrs(inner: Boolean): Boolean {
        var any = false
        // Inner attributes are `#!` and outer ones `#` without `!`; only the requested kind is
        // read.
        while (at(SHA) && (la(1) == EXCL) == inner) node(if (inner) INNER_ATTR else OUTER_ATTR) {
            adv()
            eat(EXCL)
            if (at(LBRACK)) tokenTree() else err("'['")
            any = true
        }
        // item() uses this result to tell attributes with no item after them from no item at all.
        return any
    }

    private fun items(inner: Boolean) {
        attrs(true)
        // Unrecognized tokens are wrapped as errors one at a time; inside braces the `}` is left
        // for the caller.
        while (!b.eof() && !(inner && at(RBRACE))) if (!item(false)) errorToken("item")
    }

    /**
     * When nothing item-like starts, it rewinds to its start and returns false, so statement() can
     * retry the same tokens as a let or an expression.
     */
    private fun item(inBlock: Boolean): Boolean {
        val m = b.mark()
        var any = attrs(false) or vis()
        // Takes leading qualifiers: `unsafe` not followed by `{` (that would be an unsafe block),
        // `const` before `fn` or `unsafe`, and `async fn`.
        while (at(UNSAFE) && la(1) != LBRACE || at(CONST) && la(1) in TokenSet.create(FN, UNSAFE) || atAsyncFn()) any = true.also { adv() }
        val type = when {
            eat(USE) -> USE_ITEM.also {
                useSpeck()
                expect(SEMICOLON)
            }
            eat(FN) -> function()
            eat(STRUCT) -> struct()
            eat(ENUM) -> enum()
            eat(TRAIT) -> TRAIT_ITEM.also {
                header()
                if (eat(COLON)) bounds()
                whereClause()
                members()
            }
            eat(IMPL) -> impl()
            eat(MOD) -> {
                name()
                if (eat(SEMICOLON)) MOD_DECL_ITEM else MOD_ITEM.also {
                    expect(LBRACE, "';' or '{'")
                    items(true)
                    expect(RBRACE)
                }
            }
            eat(CONST) || eat(STATIC) -> CONSTANT.also {
                eat(MUT)
                // The underscore branch accepts unnamed constants such as `const _: T = ...;`.
                if (!eat(UNDERSCORE)) name()
                if (eat(COLON)) type()
                if (eat(EQ)) exprOrError()
                expect(SEMICOLON)
            }
            eat(TYPE_KW) -> TYPE_ALIAS.also {
                header()
                if (eat(COLON)) bounds()
                whereClause()
                if (eat(EQ)) type()
                expect(SEMICOLON)
            }
            eat(EXTERN) -> EXTERN_CRATE_ITEM.also {
                expect(CRATE)
                if (!eat(SELF)) name()
                if (eat(AS)) name()
                expect(SEMICOLON)
            }
            // `macro_rules` is also an identifier, recognized by its text and the `!` after it;
            // adv(2) skips both.
            at(IDENTIFIER) && b.tokenText == "macro_rules" && la(1) == EXCL -> MACRO.also {
                adv(2)
                name()
                macroBody()
            }
            // Only item lists take macro calls here; in a block the same tokens fall through to
            // statement(), where primary() makes them a MACRO_EXPR.
            !inBlock && b.tokenType in PATH_START -> MACRO_CALL.also {
                path(EXPR_PATH)
                expect(EXCL)
                eat(IDENTIFIER)
                macroBody()
            }
            else -> null
        }
        when {
            type != null -> m.done(type)
            // At top level, attributes or `pub` with no item after them become one error element
            // and count as consumed; in a block they are rewound instead.
            any && !inBlock -> m.error("item expected, got ${found()}")
            else -> return false.also { m.rollbackTo() }
        }
        return true
    }

    private fun vis(): Boolean = at(PUB).also {
        if (it) node(VIS) {
            adv()
            // Only `pub(crate)`, `pub(self)`, `pub(super)` and `pub(in ...)` take the parentheses,
            // so in `struct S(pub (u8, u8));` the `(` stays for the field type.
            if (at(LPAREN) && la(1) in TokenSet.create(CRATE, SELF, SUPER, IN)) tokenTree()
        }
    }

    private fun header() {
        name()
        generics()
    }

    private fun macroBody() {
        val braces = at(LBRACE)
        tokenTree()
        // A braced body ends the macro; a `(...)` or `[...]` body needs `;` after it.
        if (!braces) expect(SEMICOLON)
    }

    private fun function(): IElementType {
        header()
        if (at(LPAREN)) list(RPAREN, VALUE_PARAMETER_LIST) {
            node(VALUE_PARAMETER) {
                attrs(false)
                pattern(false)
                if (eat(COLON)) type()
            }
        } else err("'('")
        if (at(ARROW)) node(RET_TYPE) {
            adv()
            type()
        }
        whereClause()
        // A bare `;` instead of a body ends a declaration, such as a trait method without a
        // default.
        if (at(LBRACE)) block() else expect(SEMICOLON, "'{' or ';'")
        return FUNCTION
    }

    private fun struct(): IElementType {
        header()
        whereClause()
        when {
            at(LBRACE) -> blockFields()
            at(LPAREN) -> {
                tupleFields()
                // A tuple struct's where clause comes after its fields, so it is checked again
                // before the `;`.
                whereClause()
                expect(SEMICOLON)
            }
            else -> expect(SEMICOLON, "'{', '(' or ';'")
        }
        return STRUCT_ITEM
    }

    private fun blockFields() = list(RBRACE, BLOCK_FIELDS) {
        field(NAMED_FIELD_DECL) {
            name()
            expect(COLON)
        }
    }

    private fun tupleFields() = list(RPAREN, TUPLE_FIELDS) { field(TUPLE_FIELD_DECL) {} }

    private inline fun field(type: IElementType, head: () -> Unit) = node(type) {
        attrs(false)
        vis()
        head()
        type()
    }

    private fun enum(): IElementType {
        header()
        whereClause()
        if (at(LBRACE)) list(RBRACE, ENUM_BODY) {
            node(ENUM_VARIANT) {
                attrs(false)
                name()
                if (at(LBRACE)) blockFields() else if (at(LPAREN)) tupleFields()
                if (eat(EQ)) exprOrError()
            }
        } else err("'{'")
        return ENUM_ITEM
    }

    /** `impl Trait for Type` has a trait ref and the type; `impl Type` only the type. */
    private fun impl(): IElementType {
        generics()
        // Skips the `!` of a negative impl such as `impl !Send for T`.
        eat(EXCL)
        val t = b.mark()
        // The type is parsed on trial: if `for` follows, the tokens are re-read as a trait path,
        // so in `impl<T> Display for W<T>` the parser rewinds over `Display` and then reads `W<T>`
        // as the type.
        type()
        if (at(FOR)) {
            t.rollbackTo()
            node(TRAIT_REF) { path(TYPE_PATH) }
            adv()
            type()
        } else t.drop()
        whereClause()
        members()
        return IMPL_ITEM
    }

    private fun members() {
        if (!at(LBRACE)) return err("'{'")
        node(MEMBERS) {
            adv()
            // Trait and impl bodies reuse items(true), so their members are parsed as ordinary
            // items.
            items(true)
            expect(RBRACE)
        }
    }

    private fun useSpeck() {
        node(USE_SPECK) {
            val glob = TokenSet.create(LBRACE, MUL)
            // No path is read when the speck is just `{...}`, `*`, `::{...}` or `::*`; in
            // `std::{io, fmt}` the path is `std` and the `::` before `{` is consumed on the next
            // line.
            if (b.tokenType !in glob && !(at(COLONCOLON) && la(1) in glob)) path(USE_PATH)
            if (at(COLONCOLON) && la(1) in glob) adv()
            when {
                eat(MUL) -> {}
                at(LBRACE) -> list(RBRACE, USE_GROUP) { useSpeck() }
                eat(AS) -> if (!eat(UNDERSCORE)) name()
            }
        }
    }

    /** A path, flat: segments, `::` and type arguments; a use path stops before `::{` and `::*`. */
    private fun path(mode: Int) {
        node(PATH) {
            eat(COLONCOLON)
            while (true) {
                if (b.tokenType in SEGMENT) adv() else {
                    err("identifier")
                    break
                }
                // Type paths take `<...>` right after a segment, as in `Vec<u8>`, and Fn sugar
                // such as `Fn(A, B) -> C`.
                if (mode == TYPE_PATH && at(LT)) typeArgs()
                if (mode == TYPE_PATH && at(LPAREN)) {
                    list(RPAREN, TYPE_ARGUMENT_LIST) { type() }
                    if (eat(ARROW)) type()
                }
                // Expression and type paths both accept the turbofish `::<...>`, as in
                // `parse::<u8>`.
                if (mode != USE_PATH && at(COLONCOLON) && la(1) == LT) {
                    adv()
                    typeArgs()
                }
                // The loop continues only over `::`, and in use mode a `::` before `{` or `*` is
                // left for useSpeck.
                if (!at(COLONCOLON) || mode == USE_PATH && (la(1) == LBRACE || la(1) == MUL)) break
                adv()
            }
        }
    }

    /**
     * Each argument is a lifetime, an associated binding such as `Item = T`, a const argument (a
     * block, negative number or literal, read by unary()), or a type.
     */
    private fun typeArgs() = list(GT, TYPE_ARGUMENT_LIST) {
        when {
            eat(QUOTE_IDENTIFIER) -> {}
            at(IDENTIFIER) && la(1) == EQ -> {
                adv(2)
                type()
            }
            at(LBRACE) || at(MINUS) || b.tokenType in LITERALS -> unary()
            else -> type()
        }
    }

    private fun bounds() {
        node(TYPE_PARAM_BOUNDS) {
            do {
                if (eat(QUOTE_IDENTIFIER)) continue
                // The `?` prefix covers relaxed bounds such as `?Sized`.
                eat(Q)
                path(TYPE_PATH)
            } while (eat(PLUS))
        }
    }

    private fun type() {
        // A recognized type is always wrapped in TYPE_REFERENCE; an unrecognized token only logs
        // an error and consumes nothing.
        val m = b.mark()
        when {
            // Tuple types, `()` and `(T)` get no node of their own beyond TYPE_REFERENCE.
            at(LPAREN) -> list(RPAREN, null) { type() }
            eat(EXCL) || eat(UNDERSCORE) -> {}
            // `&&` is consumed as one token here, followed by an optional lifetime and `mut`.
            at(AND) || at(ANDAND) -> {
                adv()
                eat(QUOTE_IDENTIFIER)
                eat(MUT)
                type()
            }
            eat(MUL) -> {
                // A raw pointer needs `mut` or `const` after the `*`.
                if (!eat(MUT)) expect(CONST)
                type()
            }
            eat(LBRACK) -> {
                type()
                // `[T; N]` takes a length expression, while `[T]` is a slice.
                if (eat(SEMICOLON)) exprOrError()
                expect(RBRACK)
            }
            eat(IMPL) || eat(DYN) -> bounds()
            eat(FN) -> {
                if (at(LPAREN)) list(RPAREN, null) { type() } else err("'('")
                if (eat(ARROW)) type()
            }
            b.tokenType in PATH_START -> path(TYPE_PATH)
            else -> return m.drop().also { err("type") }
        }
        m.done(TYPE_REFERENCE)
    }

    private fun block() {
        node(BLOCK) {
            // Clearing noStruct lets `if c { S {} }` read a struct literal inside the body.
            withNoStruct(false) {
                adv()
                attrs(true)
                while (!at(RBRACE) && !b.eof()) statement()
                expect(RBRACE)
            }
        }
    }

    private fun blockOrError() = if (at(LBRACE)) block() else err("'{'")

    /** A statement; an expression without `;` before `}` is the block's value and stays bare. */
    private fun statement() {
        // Empty `;` statements and items are tried first; item(true) rewinds if no item starts.
        if (eat(SEMICOLON) || item(true)) return
        val m = b.mark()
        attrs(false)
        if (eat(LET)) {
            pattern()
            if (eat(COLON)) type()
            if (eat(EQ)) {
                exprOrError()
                // An `else` after the initializer is the block of a let-else.
                if (eat(ELSE)) blockOrError()
            }
            expect(SEMICOLON)
            return m.done(LET_DECL)
        }
        // `unsafe` counts as block-like only when `{` follows it.
        val blockLike = b.tokenType in BLOCK_LIKE && !(at(UNSAFE) && la(1) != LBRACE)
        // A block-like statement skips binary operators and calls, so in `if c {} *p = 1;` the `*`
        // starts a new statement instead of multiplying.
        if ((if (blockLike) primary()?.let { postfix(it, true) } else expr(1)) == null) {
            m.drop()
            return errorToken("expression")
        }
        when {
            // A block-like statement needs no `;` unless it is last in the block, where it stays
            // bare as the block's value.
            eat(SEMICOLON) || blockLike && !at(RBRACE) -> m.done(EXPR_STMT)
            at(RBRACE) -> m.drop()
            else -> {
                m.done(EXPR_STMT)
                // An expression followed by anything other than `;` or `}` is kept as a statement
                // with a missing-`;` error.
                err("';'")
            }
        }
    }

    private fun exprOrError() {
        if (expr(1) == null) err("expression")
    }

    /**
     * In a condition `{` opens the body, so `for i in 0.. {` reads an open range with no end.
     */
    private fun startsExpr() = !b.eof() && b.tokenType !in STOP && !(noStruct && at(LBRACE))

    /** The precedence of the binary operator at the caret and its number of tokens (`>>` is two `>`). */
    private fun binary(): Pair<Int, Int>? {
        val type = b.tokenType ?: return null
        // `>>=`, `>>` and `>=` are assembled from adjacent raw tokens: GT GT EQ is assignment (1,
        // 3 tokens), GT GT a shift at 9 like `<<`, GT EQ a comparison (5, 2 tokens), and a lone GT
        // a comparison (5, 1).
        if (type == GT) return when (b.rawLookup(1)) {
            GT -> if (b.rawLookup(2) == EQ) 1 to 3 else 9 to 2
            EQ -> 5 to 2
            else -> 5 to 1
        }
        // Any other token gives null, which ends the operator loop in expr.
        return when (type) {
            in ASSIGN_OPS -> 1
            DOTDOT, DOTDOTEQ -> 2
            else -> PRECEDENCE[type]
        }?.let { it to 1 }
    }

    /** An expression whose operators bind at least as tight as [minPrecedence]; assignment is right-associative. */
    private fun expr(minPrecedence: Int): PsiBuilder.Marker? {
        // A leading `..` or `..=` is a range without a start, and its end binds at 3, so `..a + b`
        // ends after `b`.
        var lhs = if (at(DOTDOT) || at(DOTDOTEQ)) node(RANGE_EXPR) {
            adv()
            if (startsExpr()) expr(3)
        } else unary() ?: return null
        while (true) {
            // Precedence climbing: for `a = b + c * d`, `=` (1) parses its right side at 1, `+`
            // (10) parses its right side at 11, which still takes `c * d` (11).
            val (precedence, tokens) = binary() ?: break
            if (precedence < minPrecedence) break
            // precede opens a marker before the left operand, so the finished node encloses it.
            val m = lhs.precede()
            adv(tokens)
            when (precedence) {
                // The right side of `as` is a type and the loop continues, so `x as u8 + 1` casts
                // before adding.
                12 -> type().also { m.done(CAST_EXPR) }
                2 -> {
                    // The range end binds at 3, so `a..b + 1` ends after `1`.
                    if (startsExpr()) expr(3)
                    m.done(RANGE_EXPR)
                }
                else -> {
                    // Other operators need one level more on the right, so `a - b - c` groups as
                    // `(a - b) - c`, while assignment stays at 1 and nests to the right.
                    if (expr(if (precedence == 1) 1 else precedence + 1) == null) err("expression")
                    m.done(BINARY_EXPR)
                }
            }
            lhs = m
        }
        return lhs
    }

    private fun unary(): PsiBuilder.Marker? {
        // The operand is another unary, so prefixes stack as in `-*x`, and postfix operators bind
        // tighter, as in `-x.f()`.
        if (b.tokenType in UNARY) return node(UNARY_EXPR) {
            val ref = at(AND) || at(ANDAND)
            adv()
            if (ref) eat(MUT)
            if (unary() == null) err("expression")
        }
        return postfix(primary() ?: return null)
    }

    /** Calls, method calls, fields, indexing and `?` after [expr]; after a block statement `(` and `[` start the next one. */
    private fun postfix(expr: PsiBuilder.Marker, afterBlock: Boolean = false): PsiBuilder.Marker {
        var lhs = expr
        while (true) {
            var type = when {
                at(Q) -> TRY_EXPR
                at(LPAREN) && !afterBlock -> CALL_EXPR
                at(LBRACK) && !afterBlock -> INDEX_EXPR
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
                    // After `.`, an identifier is a field, or a method call when `(` follows,
                    // optionally after a turbofish; a number such as `t.0` is a tuple field.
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
            // The node becomes METHOD_CALL_EXPR only when arguments follow the name.
            m.done(type)
            lhs = m
        }
    }

    private fun args() = list(RPAREN, VALUE_ARGUMENT_LIST) { exprOrError() }

    /**
     * Conditions, iterables and scrutinees forbid struct literals at their top level, so in `if x
     * == S {` the `{` opens the body.
     */
    private fun condition() = withNoStruct(true) { exprOrError() }

    private fun primary(): PsiBuilder.Marker? {
        val m = b.mark()
        // A label such as `'a:` before a loop or block is consumed into the same node.
        if (at(QUOTE_IDENTIFIER) && la(1) == COLON) adv(2)
        val type = when {
            b.tokenType in LITERALS -> LIT_EXPR.also { adv() }
            b.tokenType in PATH_START -> {
                path(EXPR_PATH)
                when {
                    // A path followed by `!` is a macro call wrapped in MACRO_EXPR; m is already
                    // done, so it returns early instead of reaching the shared m.done.
                    eat(EXCL) -> {
                        tokenTree()
                        m.done(MACRO_CALL)
                        return m.precede().also { it.done(MACRO_EXPR) }
                    }
                    at(LBRACE) && !noStruct -> STRUCT_LITERAL.also {
                        list(RBRACE, STRUCT_LITERAL_BODY) {
                            // `..base` fills the remaining fields, and a bare `..` before `}` has
                            // no expression.
                            if (eat(DOTDOT)) {
                                if (!at(RBRACE)) exprOrError()
                            } else node(STRUCT_LITERAL_FIELD) {
                                name()
                                // A field without `:` is shorthand, as in `S { x }`.
                                if (eat(COLON)) exprOrError()
                            }
                        }
                    }
                    else -> PATH_EXPR
                }
            }
            at(LPAREN) -> {
                // `()` and any parenthesized run containing a comma are tuples: `(a,)` is a tuple,
                // `(a)` a parenthesized expression.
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
                    // `[x; n]` is a repeat array.
                    if (eat(SEMICOLON)) exprOrError()
                }
            }
            at(LBRACE) || at(UNSAFE) && la(1) == LBRACE -> BLOCK_EXPR.also {
                eat(UNSAFE)
                block()
            }
            eat(IF) -> IF_EXPR.also {
                condition()
                blockOrError()
                // `else if` recurses into primary, nesting the inner IF_EXPR inside this one.
                if (eat(ELSE)) if (at(IF)) primary() else blockOrError()
            }
            eat(LET) -> LET_EXPR.also {
                pattern()
                expect(EQ)
                // The right side binds at 5, above `&&` (4) and `||` (3), so in `let Some(x) = a
                // && b` it stops at `a` and the enclosing loop chains `&& b`.
                if (expr(5) == null) err("expression")
            }
            eat(WHILE) -> WHILE_EXPR.also {
                condition()
                blockOrError()
            }
            eat(LOOP) -> LOOP_EXPR.also { blockOrError() }
            eat(FOR) -> FOR_EXPR.also {
                pattern()
                expect(IN)
                condition()
                blockOrError()
            }
            eat(MATCH) -> MATCH_EXPR.also {
                condition()
                matchBody()
            }
            // A value is taken only when one can start, so `return;` and `break }` stay bare.
            eat(RETURN) -> RET_EXPR.also { if (startsExpr()) exprOrError() }
            eat(BREAK) -> BREAK_EXPR.also {
                eat(QUOTE_IDENTIFIER)
                if (startsExpr()) exprOrError()
            }
            eat(CONTINUE) -> CONT_EXPR.also { eat(QUOTE_IDENTIFIER) }
            // Closures start with `|`, `||` (one token for no parameters) or `move`; list uses `|`
            // as opener and closer, and pattern(false) keeps `|` from being read as an
            // alternative.
            at(OR) || at(OROR) || at(MOVE) -> LAMBDA_EXPR.also {
                eat(MOVE)
                if (!eat(OROR)) list(OR, VALUE_PARAMETER_LIST) {
                    node(VALUE_PARAMETER) {
                        pattern(false)
                        if (eat(COLON)) type()
                    }
                }
                // With a return type the body must be a block.
                if (eat(ARROW)) {
                    type()
                    blockOrError()
                } else exprOrError()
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
        node(MATCH_BODY) {
            adv()
            while (!at(RBRACE) && !b.eof()) {
                var blockLike = false
                node(MATCH_ARM) {
                    attrs(false)
                    pattern()
                    if (eat(IF)) exprOrError()
                    expect(FAT_ARROW)
                    blockLike = at(LBRACE)
                    // A body starting with `{` is read as a primary only, with no operators after
                    // it, and its comma is optional; any other body needs `,` unless it is the
                    // last arm.
                    if (blockLike) primary() else exprOrError()
                }
                if (!eat(COMMA) && !at(RBRACE) && !blockLike) {
                    err("',' or '}'")
                    // A missing comma stops reading arms, and expect(RBRACE) then reports if `}`
                    // is not next.
                    break
                }
            }
            expect(RBRACE)
        }
    }

    /** A pattern; [alternatives] allows `A | B` (not in closure parameters). */
    private fun pattern(alternatives: Boolean = true) {
        val m = b.mark()
        if (alternatives) eat(OR)
        singlePattern()
        // Only a pattern with alternatives gets an enclosing PAT; a single pattern keeps just its
        // own node.
        if (alternatives && at(OR)) {
            while (eat(OR)) singlePattern()
            m.done(PAT)
        } else m.drop()
    }

    private fun singlePattern() {
        val m = b.mark()
        // An identifier binds unless a NOT_BINDING token follows: `x @ 1..=5` binds and `Some(x)`
        // does not, and a bare `None` is also read as a binding.
        val binding = at(IDENTIFIER) && la(1) !in NOT_BINDING || at(REF) || at(MUT) || at(SELF) && la(1) != COLONCOLON
        when {
            binding -> {
                eat(REF)
                eat(MUT)
                if (!eat(SELF)) name()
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
            // A literal, optionally negative, may start a range such as `-1..=9`; adv() consumes
            // the literal.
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
                        // In a struct pattern, `field:` is skipped and only the sub-pattern is
                        // parsed, so shorthand fields become bindings.
                        if (at(IDENTIFIER) && la(1) == COLON) adv(2)
                        pattern()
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
        // An open range such as `a..` has no end; otherwise the end is an optional minus followed
        // by a literal or a path.
        if (!eat(DOTDOTEQ) && !eat(DOTDOT)) return
        eat(MINUS)
        if (b.tokenType in LITERALS) adv() else if (b.tokenType in PATH_START) path(EXPR_PATH)
    }
}
