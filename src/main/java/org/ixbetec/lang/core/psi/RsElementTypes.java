/*
 * Declares the token and node types of the language as constants, each built once when the
 * interface is first loaded. Leaf tokens come from tok and are plain IElementTypes, named by their
 * text or by a category such as IDENTIFIER. Composite types come from node or expr and are
 * RsElementTypes holding a factory that turns the type into a PSI object: a dedicated class when
 * one is given, RsElementImpl for other nodes and RsExpr for expressions. Token sets, literal
 * kinds and the node accessors in this package match against these constants.
 */
package org.ixbetec.lang.core.psi;

import com.intellij.psi.tree.IElementType;
import org.ixbetec.lang.RsLanguage;
import java.util.function.Function;

/** Token and node types of Rust; a token's name is its text where it has one. */
public interface RsElementTypes {
    /**
     * Each call makes a new type object, so types compare by identity, and a second tok("::")
     * would be a separate type matching nothing here. Interface fields initialise in textual
     * order; tok, node and expr read no constant, so that order does not matter. Types built by
     * plain node, such as VIS, LET_DECL or MOD_DECL_ITEM, have no class of their own and are found
     * by element type, as RsBindingReference and crateModules do. Every type built by expr yields
     * an RsExpr, so the `is RsExpr` test in RsBindingReference.bindings stops at them.
     */
    IElementType COLONCOLON = tok("::"), COLON = tok(":"), SEMICOLON = tok(";"), COMMA = tok(","), DOT = tok("."),
        DOTDOT = tok(".."), DOTDOTDOT = tok("..."), DOTDOTEQ = tok("..="), EQ = tok("="), EXCLEQ = tok("!="),
        EQEQ = tok("=="), EXCL = tok("!"), PLUSEQ = tok("+="), PLUS = tok("+"), MINUSEQ = tok("-="), MINUS = tok("-"),
        SHA = tok("#"), OREQ = tok("|="), ANDEQ = tok("&="), AND = tok("&"), OR = tok("|"), LT = tok("<"),
        XOREQ = tok("^="), XOR = tok("^"), MULEQ = tok("*="), MUL = tok("*"), DIVEQ = tok("/="), DIV = tok("/"),
        REMEQ = tok("%="), REM = tok("%"), GT = tok(">"), ARROW = tok("->"), FAT_ARROW = tok("=>"), Q = tok("?"),
        T = tok("~"), AT = tok("@"), UNDERSCORE = tok("_"), DOLLAR = tok("$"), LTEQ = tok("<="), LTLT = tok("<<"),
        LTLTEQ = tok("<<="), ANDAND = tok("&&"), OROR = tok("||"), LPAREN = tok("("), RPAREN = tok(")"),
        LBRACK = tok("["), RBRACK = tok("]"), LBRACE = tok("{"), RBRACE = tok("}"), AS = tok("as"),
        BREAK = tok("break"), CONST = tok("const"), CONTINUE = tok("continue"), CRATE = tok("crate"), DYN = tok("dyn"),
        ELSE = tok("else"), ENUM = tok("enum"), EXTERN = tok("extern"), FALSE = tok("false"), FN = tok("fn"),
        FOR = tok("for"), IF = tok("if"), IMPL = tok("impl"), IN = tok("in"), LET = tok("let"), LOOP = tok("loop"),
        MATCH = tok("match"), MOD = tok("mod"), MOVE = tok("move"), MUT = tok("mut"), PUB = tok("pub"),
        REF = tok("ref"), RETURN = tok("return"), SELF = tok("self"), CSELF = tok("Self"), STATIC = tok("static"),
        STRUCT = tok("struct"), SUPER = tok("super"), TRAIT = tok("trait"), TRUE = tok("true"), TYPE_KW = tok("type"),
        UNSAFE = tok("unsafe"), USE = tok("use"), WHERE = tok("where"), WHILE = tok("while"),
        IDENTIFIER = tok("IDENTIFIER"), QUOTE_IDENTIFIER = tok("QUOTE_IDENTIFIER"),
        INTEGER_LITERAL = tok("INTEGER_LITERAL"), FLOAT_LITERAL = tok("FLOAT_LITERAL"),
        CHAR_LITERAL = tok("CHAR_LITERAL"), BYTE_LITERAL = tok("BYTE_LITERAL"), STRING_LITERAL = tok("STRING_LITERAL"),
        BYTE_STRING_LITERAL = tok("BYTE_STRING_LITERAL"), CSTRING_LITERAL = tok("CSTRING_LITERAL"),
        RAW_STRING_LITERAL = tok("RAW_STRING_LITERAL"), RAW_BYTE_STRING_LITERAL = tok("RAW_BYTE_STRING_LITERAL"),
        RAW_CSTRING_LITERAL = tok("RAW_CSTRING_LITERAL"), EOL_COMMENT = tok("EOL_COMMENT"),
        BLOCK_COMMENT = tok("BLOCK_COMMENT"), EOL_DOC_COMMENT = tok("EOL_DOC_COMMENT"),
        BLOCK_DOC_COMMENT = tok("BLOCK_DOC_COMMENT"), FUNCTION = node("FUNCTION", RsFunction::new),
        MACRO = node("MACRO", RsMacro::new), USE_ITEM = node("USE_ITEM", RsUseItem::new), USE_SPECK = node("USE_SPECK",
        RsUseSpeck::new), USE_GROUP = node("USE_GROUP", RsUseGroup::new), TRAIT_ITEM = node("TRAIT_ITEM",
        RsTraitItem::new), IMPL_ITEM = node("IMPL_ITEM", RsImplItem::new), MOD_ITEM = node("MOD_ITEM", RsModItem::new),
        CONSTANT = node("CONSTANT", RsConstant::new), STRUCT_ITEM = node("STRUCT_ITEM", RsStructItem::new),
        ENUM_ITEM = node("ENUM_ITEM", RsEnumItem::new), ENUM_BODY = node("ENUM_BODY", RsEnumBody::new),
        ENUM_VARIANT = node("ENUM_VARIANT", RsEnumVariant::new), BLOCK_FIELDS = node("BLOCK_FIELDS",
        RsBlockFields::new), TUPLE_FIELDS = node("TUPLE_FIELDS", RsTupleFields::new),
        NAMED_FIELD_DECL = node("NAMED_FIELD_DECL", RsNamedFieldDecl::new), TUPLE_FIELD_DECL = node("TUPLE_FIELD_DECL",
        RsTupleFieldDecl::new), TYPE_ALIAS = node("TYPE_ALIAS", RsTypeAlias::new), MEMBERS = node("MEMBERS",
        RsMembers::new), OUTER_ATTR = node("OUTER_ATTR", RsOuterAttr::new),
        VALUE_PARAMETER_LIST = node("VALUE_PARAMETER_LIST", RsValueParameterList::new),
        VALUE_PARAMETER = node("VALUE_PARAMETER", RsValueParameter::new), RET_TYPE = node("RET_TYPE", RsRetType::new),
        TYPE_PARAM_BOUNDS = node("TYPE_PARAM_BOUNDS", RsTypeParamBounds::new), TRAIT_REF = node("TRAIT_REF",
        RsTraitRef::new), PATH = node("PATH", RsPath::new), BLOCK = node("BLOCK", RsBlock::new),
        EXPR_STMT = node("EXPR_STMT", RsExprStmt::new), RET_EXPR = node("RET_EXPR", RsRetExpr::new),
        BREAK_EXPR = node("BREAK_EXPR", RsBreakExpr::new), CONT_EXPR = node("CONT_EXPR", RsContExpr::new),
        PATH_EXPR = node("PATH_EXPR", RsPathExpr::new), PAT_BINDING = node("PAT_BINDING", RsPatBinding::new),
        INNER_ATTR = node("INNER_ATTR"), VIS = node("VIS"), MOD_DECL_ITEM = node("MOD_DECL_ITEM"),
        EXTERN_CRATE_ITEM = node("EXTERN_CRATE_ITEM"), MACRO_CALL = node("MACRO_CALL"),
        TYPE_PARAMETER_LIST = node("TYPE_PARAMETER_LIST"), WHERE_CLAUSE = node("WHERE_CLAUSE"),
        TYPE_ARGUMENT_LIST = node("TYPE_ARGUMENT_LIST"), LET_DECL = node("LET_DECL"),
        VALUE_ARGUMENT_LIST = node("VALUE_ARGUMENT_LIST"), MATCH_BODY = node("MATCH_BODY"),
        MATCH_ARM = node("MATCH_ARM"), STRUCT_LITERAL_BODY = node("STRUCT_LITERAL_BODY"),
        STRUCT_LITERAL_FIELD = node("STRUCT_LITERAL_FIELD"), PAT = node("PAT"),
        TYPE_REFERENCE = node("TYPE_REFERENCE", RsTypeReference::new), LIT_EXPR = expr("LIT_EXPR"), CALL_EXPR = expr("CALL_EXPR"),
        METHOD_CALL_EXPR = expr("METHOD_CALL_EXPR"), DOT_EXPR = expr("DOT_EXPR"), INDEX_EXPR = expr("INDEX_EXPR"),
        TRY_EXPR = expr("TRY_EXPR"), UNARY_EXPR = expr("UNARY_EXPR"), BINARY_EXPR = expr("BINARY_EXPR"),
        CAST_EXPR = expr("CAST_EXPR"), RANGE_EXPR = expr("RANGE_EXPR"), BLOCK_EXPR = expr("BLOCK_EXPR"),
        IF_EXPR = expr("IF_EXPR"), LET_EXPR = expr("LET_EXPR"), WHILE_EXPR = expr("WHILE_EXPR"),
        LOOP_EXPR = expr("LOOP_EXPR"), FOR_EXPR = expr("FOR_EXPR"), MATCH_EXPR = expr("MATCH_EXPR"),
        LAMBDA_EXPR = expr("LAMBDA_EXPR"), MACRO_EXPR = expr("MACRO_EXPR"), PAREN_EXPR = expr("PAREN_EXPR"),
        TUPLE_EXPR = expr("TUPLE_EXPR"), ARRAY_EXPR = expr("ARRAY_EXPR"), STRUCT_LITERAL = expr("STRUCT_LITERAL");

    /**
     * Leaf types carry no factory, so no PSI class comes from here for tokens; RsLanguage.INSTANCE
     * ties each one to the language.
     */
    static IElementType tok(String name) {
        return new IElementType(name, RsLanguage.INSTANCE);
    }

    /**
     * Returns the RsElementType typed only as IElementType, so code that needs the factory has to
     * check for or cast to RsElementType.
     */
    static IElementType node(String name, Function<IElementType, RsElementImpl> factory) {
        return new RsElementType(name, factory);
    }

    /**
     * Nodes with no dedicated class fall back to RsElementImpl, which has no typed accessors.
     */
    static IElementType node(String name) {
        return node(name, RsElementImpl::new);
    }

    /**
     * Expression nodes without a subclass become plain RsExpr; LIT_EXPR, IF_EXPR and MATCH_EXPR,
     * for example, share that class.
     */
    static IElementType expr(String name) {
        return node(name, RsExpr::new);
    }
}
