// Stand-in for the MIR builder (not rebuilt): lowers literals, local variables, unary and binary operators and parentheses to one function; throws MirLldbException for the rest.
package org.ixbetec.lang.core.mir

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiErrorElement
import com.intellij.psi.SyntaxTraverser
import com.intellij.psi.util.PsiTreeUtil
import org.ixbetec.lang.core.mir.lldb.MirLldbBridge.*
import org.ixbetec.lang.core.mir.lldb.MirLldbBridge.Function
import org.ixbetec.lang.core.mir.lldb.MirLldbException
import org.ixbetec.lang.core.mir.lldb.MirLldbException.*
import org.ixbetec.lang.core.psi.RsElementTypes.*
import org.ixbetec.lang.core.psi.*
import org.ixbetec.lang.core.psi.ext.RsInferenceContextOwner
import org.ixbetec.lang.core.psi.ext.elementType

class MirBuilder private constructor(private val args: List<RsPatBinding>) {
    private val locals = mutableListOf(Type("()")).apply { args.mapTo(this) { Type(typeOf(it)) } }
    private val statements = mutableListOf<Statement>()

    private fun operand(expr: PsiElement): Operand = when (expr.elementType) {
        PAREN_EXPR -> operand(inner(expr))
        PATH_EXPR -> Operand.Place(place(args.indexOf(binding(expr)) + 1))
        LIT_EXPR -> Operand.Scalar(when (expr.firstChild!!.elementType) {
            TRUE -> 1
            FALSE -> 0
            else -> integer(expr).let { (radix, digits) -> digits.toULongOrNull(RADIX[radix] ?: 10)?.toLong() } ?: unsupportedConst()
        })
        else -> Operand.Place(place(locals.size).also { locals += Type(typeOf(expr)); assign(it, expr) })
    }

    private fun assign(place: Place, expr: PsiElement) {
        val rvalue = when (expr.elementType) {
            PAREN_EXPR -> return assign(place, inner(expr))
            UNARY_EXPR -> Rvalue.UnaryExpression(UNARY[expr.firstChild!!.text] ?: unsupportedOperator(), operand(inner(expr)))
            BINARY_EXPR -> {
                val operator = binaryOperator(expr)
                if (operator.endsWith("=") && operator !in COMPARISONS) throw MirLldbException(Reason.VerificationDeclined(
                    VerificationReason.SideEffects, "`${expr.text}` would change the program's state"))
                val (left, right) = operands(expr)
                Rvalue.BinaryExpression(BINARY[operator] ?: unsupportedOperator(), operand(left), operand(right))
            }
            LIT_EXPR, PATH_EXPR -> Rvalue.Operand(operand(expr))
            else -> notBuilt(MirNotBuiltReason.ThirIncomplete)
        }
        statements += Statement(place, rvalue)
    }

    private fun typeOf(expr: PsiElement): String = when (expr.elementType) {
        PAREN_EXPR, UNARY_EXPR -> typeOf(inner(expr))
        PATH_EXPR -> typeOf(binding(expr))
        LIT_EXPR -> when (expr.firstChild!!.elementType) {
            TRUE, FALSE -> "bool"
            INTEGER_LITERAL -> integer(expr)[2].ifEmpty { "i32" }
            else -> unsupportedConst()
        }
        BINARY_EXPR -> if (binaryOperator(expr) in COMPARISONS) "bool" else typeOf(operands(expr).first)
        else -> notBuilt(MirNotBuiltReason.ThirIncomplete)
    }

    /** The declared type of a binding, or the type of its `let`'s value; a destructured one is not typed here. */
    private fun typeOf(binding: RsPatBinding): String =
        PsiTreeUtil.getChildOfType(binding.parent, RsTypeReference::class.java)?.text
            ?: PsiTreeUtil.getChildOfType(binding.parent, RsExpr::class.java)?.let(::typeOf) ?: notBuilt(MirNotBuiltReason.ThirIncomplete)

    companion object {
        private val INTEGER = Regex("(0[xob])?([0-9a-f]+?)([iu](?:8|16|32|64|128|size))?")
        private val RADIX = mapOf("0x" to 16, "0o" to 8, "0b" to 2)
        private val COMPARISONS = setOf("==", "!=", "<", "<=", ">", ">=")
        private val UNARY = mapOf("!" to UnaryOperator.LogicalNot, "-" to UnaryOperator.Negate)
        // In the order of BinaryOperator.
        private val BINARY = "== != < <= > >= << >> | & + - * / %".split(" ").zip(BinaryOperator.entries).toMap()

        /** The function computing [owner]'s expression into local 0, with its variables as arguments in the order of use. */
        fun build(owner: RsInferenceContextOwner): Pair<Function, List<InputArg>> {
            val expr = PsiTreeUtil.getChildOfType(owner, RsExpr::class.java)
            if (expr == null || SyntaxTraverser.psiTraverser(owner).any { it is PsiErrorElement }) notBuilt(MirNotBuiltReason.ThirError)
            val builder = MirBuilder(SyntaxTraverser.psiTraverser(expr).filterIsInstance<RsPathExpr>().map(::binding).distinct())
            builder.locals[0] = Type(builder.typeOf(expr))
            builder.assign(place(0), expr)
            val args = builder.args.indices.map { Local(it + 1) }
            return Function(builder.locals, args, listOf(Block(builder.statements, Terminator.Return)), 0) to builder.args.map { InputArg(it.name!!) }
        }

        private fun place(local: Int) = Place(Local(local), emptyList())

        private fun binding(expr: PsiElement) =
            (expr as RsPathExpr).path.reference.resolve() as? RsPatBinding ?: notBuilt(MirNotBuiltReason.ThirError)

        private fun inner(expr: PsiElement) = expr.children.last { it is RsExpr }

        private fun operands(expr: PsiElement) = expr.children.filterIsInstance<RsExpr>().let { it[0] to it[1] }

        private fun binaryOperator(expr: PsiElement) =
            operands(expr).let { (l, r) -> expr.text.substring(l.startOffsetInParent + l.textLength, r.startOffsetInParent).trim() }

        /** The radix prefix, digits and type suffix of an integer literal. */
        private fun integer(expr: PsiElement) = INTEGER.matchEntire(expr.text.replace("_", "").lowercase())!!.destructured.toList()

        private fun notBuilt(reason: MirNotBuiltReason): Nothing = throw MirLldbException(Reason.MirNotBuilt(reason))

        private fun unsupportedConst(): Nothing = throw MirLldbException(TransformationReason.UnsupportedConst)

        private fun unsupportedOperator(): Nothing = throw MirLldbException(TransformationReason.UnsupportedOperator)
    }
}
