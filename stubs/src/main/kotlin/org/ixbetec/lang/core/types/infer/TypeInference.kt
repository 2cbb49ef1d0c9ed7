// Stand-in for the plug-in's type checker and trait solver (not rebuilt): literals against written primitive types only.
package org.ixbetec.lang.core.types.infer

import com.intellij.psi.PsiElement
import org.ixbetec.lang.core.psi.RsElementTypes.*
import org.ixbetec.lang.core.psi.RsExpr
import org.ixbetec.lang.core.psi.ext.elementType
import java.math.BigInteger

private val INTS = listOf("i8", "i16", "i32", "i64", "i128", "isize", "u8", "u16", "u32", "u64", "u128", "usize")
private val FLOATS = listOf("f32", "f64")
private val NUMBERS = INTS + FLOATS + listOf("{integer}", "{float}")
private val PRIMITIVES = INTS + FLOATS + listOf("bool", "char", "&str")

object RsTypeChecker {
    fun literalType(expr: PsiElement?): String? {
        if (expr?.elementType != LIT_EXPR) return null
        val token = expr.firstChild ?: return null
        val suffix = Regex("[iuf](8|16|32|64|128|size)$").find(token.text)?.value
        return when (token.elementType) {
            INTEGER_LITERAL -> suffix ?: "{integer}"
            FLOAT_LITERAL -> suffix ?: "{float}"
            TRUE, FALSE -> "bool"
            CHAR_LITERAL -> "char"
            BYTE_LITERAL -> "u8"
            STRING_LITERAL, RAW_STRING_LITERAL -> "&str"
            BYTE_STRING_LITERAL, RAW_BYTE_STRING_LITERAL -> "&[u8]"
            else -> null
        }
    }

    fun coerces(found: String, expected: String): Boolean = found == expected || found == "{integer}" && expected in INTS ||
        found == "{float}" && expected in FLOATS

    fun primitive(type: PsiElement?): String? = type?.text?.filterNot(Char::isWhitespace)?.takeIf { it in PRIMITIVES }

    fun mismatch(type: PsiElement?, expr: PsiElement?): String? {
        val expected = primitive(type) ?: return null
        val found = literalType(expr) ?: return null
        return if (coerces(found, expected)) null else "mismatched types: expected `$expected`, found `$found`"
    }

    fun overflow(type: PsiElement?, expr: PsiElement?): String? {
        val name = primitive(type)?.takeIf { it in INTS } ?: return null
        if (expr == null || literalType(expr).let { it != "{integer}" && it != name }) return null
        val digits = expr.text.replace("_", "").removeSuffix(name)
        val radix = mapOf("0x" to 16, "0o" to 8, "0b" to 2)[digits.take(2)]
        val value = BigInteger(if (radix == null) digits else digits.drop(2), radix ?: 10)
        val bits = name.drop(1).toIntOrNull() ?: 64
        val max = BigInteger.TWO.pow(if (name[0] == 'u') bits else bits - 1)
        return if (value >= max) "literal out of range for `$name`" else null
    }
}

object RsTraitSolver {
    private val OPERATORS = mapOf(PLUS to "Add", MINUS to "Sub", MUL to "Mul", DIV to "Div", REM to "Rem")

    private fun operands(binary: PsiElement): Triple<String, String, String>? {
        if (binary.elementType != BINARY_EXPR) return null
        val (lhs, rhs) = binary.children.filterIsInstance<RsExpr>().takeIf { it.size == 2 } ?: return null
        val op = OPERATORS[binary.children.firstOrNull { it.elementType in OPERATORS }?.elementType] ?: return null
        return Triple(op, RsTypeChecker.literalType(lhs) ?: return null, RsTypeChecker.literalType(rhs) ?: return null)
    }

    fun unsatisfiedObligation(binary: PsiElement): String? {
        val (op, lhs, rhs) = operands(binary) ?: return null
        return if (output(lhs, rhs) == null) "the trait bound `$lhs: $op<$rhs>` is not satisfied" else null
    }

    fun outputType(binary: PsiElement): String? = operands(binary)?.let { output(it.second, it.third) }

    private fun output(lhs: String, rhs: String): String? = when {
        lhs !in NUMBERS -> null
        lhs == rhs || RsTypeChecker.coerces(lhs, rhs) -> rhs
        RsTypeChecker.coerces(rhs, lhs) -> lhs
        else -> null
    }
}
