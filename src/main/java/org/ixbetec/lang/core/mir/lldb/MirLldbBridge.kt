/*
 * Holds a converted MIR program as plain data classes and turns it into JSON through Gson.
 * transform gets the tree from MirLldbAdapter.convertAndInline, then builds one Gson instance and
 * serializes the whole bridge with it. The adapter factories registered there decide how the
 * sealed hierarchies below are written. The tree nests as functions, then their blocks, then each
 * block's statements plus one terminator, and each statement pairs a Place with the Rvalue stored
 * into it.
 */
package org.ixbetec.lang.core.mir.lldb

import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName
import org.ixbetec.lang.core.psi.ext.RsInferenceContextOwner
import org.ixbetec.stdext.RsResult

/**
 * Root object handed to toJson; with the naming policy its properties appear as "Functions" and
 * "Args".
 */
class MirLldbBridge(
    val functions: List<Function>,
    val args: List<InputArg>
) {

    data class InputArg(
        val name: String
    )

    data class Function(val localDecls: List<Type>,
                        val args: List<Local>,
                        val blocks: List<Block>,
                        val returnLocalIndex: Int)

    data class Local(val localIndex: Int)

    data class Type(val name: String)

    data class Block(
        val statements: List<Statement>,
        val terminator: Terminator
    )

    sealed class Projection {
        data class Field(val name: String): Projection()
        data class Index(val local: Local): Projection()
        data class Downcast(val varIndex: Int): Projection()
        data object Deref: Projection()
    }

    /**
     * Gson skips transient fields, so local is left out and the private copy is written instead. A
     * Place on local 3 with no projections becomes {"Projections":[],"LocalIndex":3} rather than
     * nesting a Local object.
     */
    data class Place(
        @Transient val local: Local,
        val projections: List<Projection>
    ) {
        // Serialized in place of the transient `local`
        @Suppress("unused")
        private val localIndex = local.localIndex
    }

    /**
     * Gson writes enum constants by name, so these names are the operator strings in the output,
     * for example "LeftShift".
     */
    enum class BinaryOperator {
        Equal, NotEqual,

        Less, LessEqual,
        Greater, GreaterEqual,

        LeftShift, RightShift,

        BitOr, BitAnd,
        Plus, Minus, Mult, Div, Mod
    }

    enum class UnaryOperator {
        LogicalNot, Negate
    }

    sealed class Operand {
        data class Place(val value: MirLldbBridge.Place) : Operand()

        @SkipSealedClassWrapping
        data class Scalar(val scalar: Long) : Operand()
    }

    /**
     * Under UPPER_CAMEL_CASE, place becomes "Place", while rvalue would become "Rvalue" without
     * its explicit "RValue" name.
     */
    data class Statement(
        val place: Place,
        @SerializedName("RValue") val rvalue: Rvalue
    )

    sealed class Rvalue {
        @SkipSealedClassWrapping
        data class Operand(val operand: MirLldbBridge.Operand) : Rvalue()

        @SerializedClassName("BinaryOp")
        data class BinaryExpression(val op: BinaryOperator, val left: MirLldbBridge.Operand, val right: MirLldbBridge.Operand) : Rvalue()

        /**
         * The explicit "Op" key keeps the field named operator from being written as "Operator".
         */
        @SerializedClassName("UnaryOp")
        data class UnaryExpression(@SerializedName("Op") val operator: UnaryOperator, val value: MirLldbBridge.Operand) : Rvalue()
        data class Discriminant(val place: Place) : Rvalue()
        data class Ref(val place: Place) : Rvalue()
    }

    sealed class Terminator {
        data class Goto(val to: Int) : Terminator()
        data object Return : Terminator()
        data object Unreachable : Terminator()

        data class Call(
            val args: List<MirLldbBridge.Operand>,
            val destination: MirLldbBridge.Place,
            val calleeIndex: Int,
            val to: Int
        ) : Terminator()

        /**
         * The discriminant is written under "Discr" instead of "Discriminant".
         */
        data class SwitchInt(
            @SerializedName("Discr") val discriminant: MirLldbBridge.Operand,
            val branches: List<Branch>,
            val otherwise: Int
        ) : Terminator() {
            data class Branch(val case: Long, val to: Int)
        }

        data class Assert(
            val cond: MirLldbBridge.Operand,
            val expected: Boolean,
            val msg: String,
            val to: Int
        ) : Terminator()
    }

    companion object {
        /**
         * Only MirLldbException becomes an Err carrying the exception. Any other exception
         * thrown during conversion reaches the caller.
         */
        fun transform(inferenceContextOwner: RsInferenceContextOwner, prettyPrint: Boolean): RsResult<String, MirLldbException> {
            // Converting and inlining can fail with MirLldbException; that case returns early as
            // Err, so no Gson instance is built.
            val bridge = try {
                MirLldbAdapter.convertAndInline(inferenceContextOwner)
            } catch (e: MirLldbException) {
                return RsResult.Err(e)
            }

            // Pretty printing only adds indentation and line breaks. The naming policy upper-cases
            // each field's first letter, so returnLocalIndex is written as "ReturnLocalIndex".
            val gson = (if (prettyPrint) GsonBuilder().setPrettyPrinting() else GsonBuilder())
                .setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
                .registerTypeAdapterFactory(OperandPlaceAdapterFactory())
                .registerTypeAdapterFactory(VariantTypeAdapterFactory(Operand::class, null))
                .registerTypeAdapterFactory(VariantTypeAdapterFactory(Projection::class, null))
                .registerTypeAdapterFactory(VariantTypeAdapterFactory(Rvalue::class, null))
                .registerTypeAdapterFactory(VariantTypeAdapterFactory(Terminator::class, null))
                .create()

            return RsResult.Ok(gson.toJson(bridge))
        }
    }
}
