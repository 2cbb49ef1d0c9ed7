/*
 * Translates a MIR function body into the MirLldbBridge form by walking it from the top down. The
 * body's argument, block, statement, terminator, operand, place and rvalue nodes each go through
 * an overload of `mirror`. Calls and unevaluated constants are not translated inline: they are
 * handed to the inliner, and the mirrored body keeps only the entry index it returns. Before that,
 * call targets are made concrete through `implLookup` and this context's monomorphisation
 * substitution. Any construct without a bridge equivalent throws `MirLldbException` with a
 * specific `TransformationReason`, so a body is either mirrored whole or not at all.
 */
package org.ixbetec.lang.core.mir.lldb

import org.ixbetec.ide.presentation.QualifiedNameSettings
import org.ixbetec.ide.presentation.render
import org.ixbetec.lang.core.mir.lldb.MirLldbBridge.Block
import org.ixbetec.lang.core.mir.lldb.MirLldbBridge.FunctionBody
import org.ixbetec.lang.core.mir.lldb.MirLldbBridge.InputArg
import org.ixbetec.lang.core.mir.lldb.MirLldbBridge.Local
import org.ixbetec.lang.core.mir.lldb.MirLldbBridge.Place
import org.ixbetec.lang.core.mir.lldb.MirLldbBridge.Statement
import org.ixbetec.lang.core.mir.lldb.MirLldbBridge.Terminator.SwitchInt
import org.ixbetec.lang.core.mir.lldb.MirLldbBridge.Rvalue.Aggregate.Discr
import org.ixbetec.lang.core.mir.lldb.MirLldbException.TransformationReason
import org.ixbetec.lang.core.mir.schemas.MirAssertKind
import org.ixbetec.lang.core.mir.schemas.MirBasicBlock
import org.ixbetec.lang.core.mir.schemas.MirBinaryOperator
import org.ixbetec.lang.core.mir.schemas.MirBody
import org.ixbetec.lang.core.mir.schemas.MirConstValue
import org.ixbetec.lang.core.mir.schemas.MirConstant
import org.ixbetec.lang.core.mir.schemas.MirLocal
import org.ixbetec.lang.core.mir.schemas.MirOperand
import org.ixbetec.lang.core.mir.schemas.getTy
import org.ixbetec.lang.core.mir.schemas.MirPlace
import org.ixbetec.lang.core.mir.schemas.MirProjectionElem
import org.ixbetec.lang.core.mir.schemas.MirRvalue
import org.ixbetec.lang.core.mir.schemas.MirStatement
import org.ixbetec.lang.core.mir.schemas.MirTerminator
import org.ixbetec.lang.core.mir.schemas.MirUnaryOperator
import org.ixbetec.lang.core.mir.schemas.MirVarDebugInfo
import org.ixbetec.lang.core.psi.RsEnumItem
import org.ixbetec.lang.core.psi.RsFunction
import org.ixbetec.lang.core.psi.ext.ArithmeticOp
import org.ixbetec.lang.core.psi.ext.ComparisonOp
import org.ixbetec.lang.core.psi.ext.EqualityOp
import org.ixbetec.lang.core.psi.ext.RsStructOrEnumItemElement
import org.ixbetec.lang.core.psi.ext.variants
import org.ixbetec.lang.core.resolve.ImplLookup
import org.ixbetec.lang.core.thir.variant
import org.ixbetec.lang.core.types.BoundElement
import org.ixbetec.lang.core.types.consts.asLong
import org.ixbetec.lang.core.types.infer.substitute
import org.ixbetec.lang.core.types.ty.Ty
import org.ixbetec.lang.core.types.ty.TyFnDef
import org.ixbetec.lang.core.types.ty.TyNever
import org.ixbetec.lang.core.types.ty.TyPrimitive

/**
 * Holds no mutable state of its own. The inliner supplies entry indices for callees and constants,
 * `implLookup` resolves callees, and `monomorphization` supplies the substitution applied to
 * callee and ADT types in the body being mirrored.
 */
class MirLldbMirrorContext(
    private val inliner: MirLldbInliner,
    private val implLookup: ImplLookup,
    private val monomorphization: MirLldbMonomorphisation
) {
    /**
     * Locals are passed only as a count. Blocks keep their list order, so the `.index` values used
     * as jump targets in mirrored terminators still point at the right block.
     */
    fun mirror(mir: MirBody): FunctionBody {
        return MirLldbBridge.FunctionBody(
            mir.localDecls.size,
            mir.args.map { mirror(it) },
            mir.basicBlocks.map { mirror(it) },
            mir.returnLocal.index
        )
    }

    /**
     * Keeps only entries with an `argumentIndex`, in the order of the input list, and carries over
     * just the name. Entries that are not arguments are dropped, so an empty input or one with no
     * arguments yields an empty list.
     */
    fun mirror(debugInfos: List<MirVarDebugInfo>): List<InputArg> {
        return debugInfos.mapNotNull { if (it.argumentIndex != null) InputArg(it.name) else null }
    }

    /**
     * A local is identified only by its index; its type and other declaration data are not carried
     * over.
     */
    private fun mirror(localDecl: MirLocal): Local {
        return Local(localDecl.index)
    }

    private fun mirror(block: MirBasicBlock): Block {
        // Statements that mirror to null are filtered out, so a block may end up with fewer
        // statements than the MIR block, or none, while its terminator is always kept.
        return Block(block.statements.mapNotNull { mirror(it) }, mirror(block.terminator))
    }

    /**
     * Only assignments produce a bridge statement. Storage markers, fake reads and place mentions
     * are dropped, and the two uncontrolled variants abort the whole transformation.
     */
    private fun mirror(statement: MirStatement): Statement? {
        return when (statement) {
            is MirStatement.Assign -> Statement(mirror(statement.place), mirror(statement.rvalue))
            // statements below are skipped in the mirrored body
            is MirStatement.FakeRead -> null
            is MirStatement.PlaceMention -> null
            is MirStatement.StorageDead -> null
            is MirStatement.StorageLive -> null
            is MirStatement.Uncontrolled -> throw MirLldbException(TransformationReason.Uncontrolled)
            is MirStatement.UncontrolledAll ->
                throw MirLldbException(TransformationReason.UncontrolledAll)
        }
    }

    /**
     * Produces a fixed message per assert kind. Operands that some kinds may carry, such as an
     * index or length, are not included.
     */
    private fun formatAssertMsg(kind: MirAssertKind): String {
        return when (kind) {
            is MirAssertKind.BoundsCheck -> "Bounds check assert failed"
            is MirAssertKind.DivisionByZero -> "Division by zero assert failed"
            is MirAssertKind.Overflow -> "Overflow assert failed"
            is MirAssertKind.OverflowNeg -> "Overflow on negate assert failed"
            is MirAssertKind.ReminderByZero -> "Reminder by zero assert failed"
        }
    }

    /**
     * Control flow is reduced to jumps, calls, switches, returns and unreachable. `Drop` becomes a
     * plain jump to its target, so no drop logic runs. False edges and unwinds follow only their
     * real target. `Resume` is treated like `Return`.
     */
    private fun mirror(terminator: MirTerminator<out MirBasicBlock>): MirLldbBridge.Terminator {
        return when (terminator) {
            is MirTerminator.Assert ->
                MirLldbBridge.Terminator.Assert(
                    mirror(terminator.cond),
                    terminator.expected,
                    formatAssertMsg(terminator.msg),
                    terminator.target.index
                )

            is MirTerminator.Call -> {
                // Monomorphising first means the inliner receives a concrete function plus
                // substitution rather than a generic callee.
                val monomorphizedCall = monomorphizeCall(terminator)
                // A call without a return target throws `MissingCallTarget`, since the bridge call
                // always needs a block to continue at.
                MirLldbBridge.Terminator.Call(
                    terminator.args.map { mirror(it) },
                    mirror(terminator.destination),
                    inliner.getEntryIndex(monomorphizedCall),
                    terminator.target?.index
                        ?: throw MirLldbException(TransformationReason.MissingCallTarget)
                )
            }

            is MirTerminator.Drop ->
                MirLldbBridge.Terminator.Goto(terminator.target.index)

            is MirTerminator.FalseEdge -> MirLldbBridge.Terminator.Goto(terminator.realTarget.index)
            is MirTerminator.FalseUnwind -> MirLldbBridge.Terminator.Goto(terminator.realTarget.index)
            is MirTerminator.Goto -> MirLldbBridge.Terminator.Goto(terminator.target.index)
            is MirTerminator.Resume -> MirLldbBridge.Terminator.Return
            is MirTerminator.Return ->
                MirLldbBridge.Terminator.Return

            is MirTerminator.SwitchInt ->
                MirLldbBridge.Terminator.SwitchInt(
                    mirror(terminator.discriminant),
                    terminator.targets.map { (value, target) -> SwitchInt.Branch(value, target.index) },
                    terminator.targets.otherwise.index
                )

            is MirTerminator.Unreachable ->
                MirLldbBridge.Terminator.Unreachable
        }
    }

    /**
     * The callee must be an operand whose type is `TyFnDef` and whose definition is an
     * `RsFunction`. Any other callee type or definition fails with `UnsupportedCallee`. The
     * callee's own substitution first has this context's substitution applied to its values, so
     * generic parameters of the enclosing function become concrete. `implLookup.ctx.refine` then
     * maps that bound element to the element and substitution used for the entry; a null result
     * throws `CannotMonomorphizeCall`.
     */
    private fun monomorphizeCall(terminator: MirTerminator.Call<*>): MirLldbInliningEntry.Function {
        val callee = terminator.callee.ty as? TyFnDef
            ?: throw (MirLldbException(TransformationReason.UnsupportedCallee))
        val calleeRsFn = callee.def.element as? RsFunction
            ?: throw (MirLldbException(TransformationReason.UnsupportedCallee))
        val impl = implLookup.ctx.refine(
            BoundElement(calleeRsFn, callee.subst.substituteInValues(monomorphization.subst))
        ) ?: throw MirLldbException(TransformationReason.CannotMonomorphizeCall)
        // The inlining entry gets a fresh monomorphisation built from the refined substitution.
        return MirLldbInliningEntry.Function(impl.element, MirLldbMonomorphisation.create(impl.subst))
    }

    /**
     * `Copy` and `Move` both become a plain place operand, so the bridge does not distinguish
     * moves from copies. Constants must be integer scalars, zero-sized values or unevaluated
     * constants; anything else throws.
     */
    private fun mirror(operand: MirOperand): MirLldbBridge.Operand {
        return when (operand) {
            is MirOperand.Copy -> MirLldbBridge.Operand.Place(mirror(operand.place))

            is MirOperand.Constant -> when (val constant = operand.constant) {
                is MirConstant.Value -> when (val constValue = constant.constValue) {
                    is MirConstValue.Scalar -> {
                        // A scalar that cannot be read as an integer throws `ConstNonInt`.
                        // Otherwise the bridge gets the raw data and the primitive type name from
                        // `mirrorAsPrimitive`.
                        val intValue = constValue.value.tryToInt()
                            ?: throw MirLldbException(TransformationReason.ConstNonInt)
                        MirLldbBridge.Operand.Scalar(intValue.data, mirrorAsPrimitive(intValue.ty))
                    }

                    is MirConstValue.ZeroSized ->
                        MirLldbBridge.Operand.ZeroSized(constant.ty.render(QualifiedNameSettings.All))
                }

                is MirConstant.Unevaluated -> MirLldbBridge.Operand.UnevaluatedConstant(
                    inliner.getEntryIndex(MirLldbInliningEntry.Constant(constant.def))
                )

                else -> throw MirLldbException(TransformationReason.UnsupportedConst)
            }

            is MirOperand.Move -> MirLldbBridge.Operand.Place(mirror(operand.place))
        }
    }

    /**
     * A place keeps its local index and mirrors its projections in order, so the projection chain
     * is preserved exactly.
     */
    private fun mirror(place: MirPlace): MirLldbBridge.Place {
        return Place(
            mirror(place.local),
            place.projections.map { mirror(it) }
        )
    }

    /**
     * Constant-index and subslice projections are rejected. A field projection needs a field name
     * and throws `NoFieldName` when it is null. An index projection mirrors its index local.
     */
    private fun mirror(projection: MirProjectionElem<Ty>): MirLldbBridge.Projection {
        return when (projection) {
            is MirProjectionElem.ConstantIndex ->
                throw MirLldbException(TransformationReason.ProjConstIndex)
            // `Deref` is matched by value rather than by type, so it is a single object.
            MirProjectionElem.Deref -> MirLldbBridge.Projection.Deref
            is MirProjectionElem.Downcast ->
                MirLldbBridge.Projection.Downcast(projection.variantIndex)
            is MirProjectionElem.Field ->
                MirLldbBridge.Projection.Field(
                    projection.fieldName ?: throw MirLldbException(TransformationReason.NoFieldName)
                )

            is MirProjectionElem.Index ->
                MirLldbBridge.Projection.Index(mirror(projection.index))

            is MirProjectionElem.Subslice ->
                throw MirLldbException(TransformationReason.ProjSubslice)
        }
    }

    /**
     * ADT aggregates render their type after applying this context's substitution, so generic
     * arguments appear in concrete form. They also carry the field names and, for enums, the
     * discriminant of the variant being built. A checked binary operation is treated the same as
     * an unchecked one, so overflow flags are not produced. A `Repeat` count must reduce to a
     * constant long, or it throws `RepeatNonConstCount`.
     */
    private fun mirror(rvalue: MirRvalue): MirLldbBridge.Rvalue {
        return when (rvalue) {
            // Address-of, closure, copy-for-deref, length, nullary and thread-local rvalues have
            // no bridge form and throw their own reasons.
            MirRvalue.AddressOf ->
                throw MirLldbException(TransformationReason.RvalueAddressOf)

            is MirRvalue.Aggregate.Array ->
                MirLldbBridge.Rvalue.Aggregate(
                    MirLldbBridge.Rvalue.Aggregate.Kind.Array, rvalue.operands.map { mirror(it) }
                )

            is MirRvalue.Aggregate.Closure ->
                throw MirLldbException(TransformationReason.RvalueClosure)

            is MirRvalue.Aggregate.Tuple ->
                MirLldbBridge.Rvalue.Aggregate(
                    MirLldbBridge.Rvalue.Aggregate.Kind.Tuple, rvalue.operands.map { mirror(it) }
                )

            is MirRvalue.Aggregate.Adt ->
                MirLldbBridge.Rvalue.Aggregate(
                    MirLldbBridge.Rvalue.Aggregate.Kind.Adt(
                        rvalue.ty.substitute(monomorphization.subst).render(QualifiedNameSettings.All),
                        getFieldNames(rvalue.definition, rvalue.variantIndex),
                        getDiscr(rvalue.definition, rvalue.variantIndex)
                    ), rvalue.operands.map { mirror(it) }
                )

            is MirRvalue.BinaryOpUse ->
                MirLldbBridge.Rvalue.BinaryExpression(
                    mirror(rvalue.op), mirror(rvalue.left), mirror(rvalue.right)
                )

            is MirRvalue.Cast -> MirLldbBridge.Rvalue.Cast(mirror(rvalue.operand), mirrorAsPrimitive(rvalue.ty))

            is MirRvalue.CheckedBinaryOpUse ->
                // mirrored as an unchecked binary expression
                MirLldbBridge.Rvalue.BinaryExpression(
                    mirror(rvalue.op),
                    mirror(rvalue.left),
                    mirror(rvalue.right)
                )

            // Matched as a single object like `AddressOf`, and rejected for the same reason: the
            // bridge has no equivalent.
            MirRvalue.CopyForDeref ->
                throw MirLldbException(TransformationReason.RvalueCopyForDeref)

            is MirRvalue.Discriminant -> MirLldbBridge.Rvalue.Discriminant(mirror(rvalue.place))

            is MirRvalue.Len ->
                throw MirLldbException(TransformationReason.RvalueLen)

            // Nullary operations are rejected with `RvalueNullary`.
            MirRvalue.NullaryOpUse ->
                throw MirLldbException(TransformationReason.RvalueNullary)

            is MirRvalue.Ref ->
                MirLldbBridge.Rvalue.Ref(mirror(rvalue.place))

            is MirRvalue.Repeat ->
                MirLldbBridge.Rvalue.Repeat(
                    mirror(rvalue.operand), rvalue.count.asLong() ?: throw MirLldbException(TransformationReason.RepeatNonConstCount)
                )

            is MirRvalue.SubstitutesUse ->
                error("Substitutes should only be available in completion")

            // Thread-local references are rejected with `RvalueThreadLocalRef`.
            MirRvalue.ThreadLocalRef ->
                throw MirLldbException(TransformationReason.RvalueThreadLocalRef)

            is MirRvalue.Use ->
                MirLldbBridge.Rvalue.Operand(mirror(rvalue.operand))

            is MirRvalue.UnaryOpUse ->
                MirLldbBridge.Rvalue.UnaryExpression(mirror(rvalue.op), mirror(rvalue.operand))
        }
    }

    /**
     * For an enum, the discriminant value is the variant's position, not any explicit discriminant
     * written in source. For example, index 2 of an enum with variants A, B, C gives the value 2
     * and the name "C". Structs and other items yield null.
     */
    private fun getDiscr(item: RsStructOrEnumItemElement, variantIndex: Int): Discr? {
        return when (item) {
            is RsEnumItem -> {
                // An out-of-range index gives a null variant here, which then surfaces as
                // `MissingVariantName` below.
                val variant = item.variants.getOrNull(variantIndex)
                return Discr(
                    variantIndex.toLong(),
                    variant?.name
                        ?: throw MirLldbException(TransformationReason.MissingVariantName)
                )
            }

            else -> null
        }
    }

    /**
     * Named fields yield their declared names, and tuple fields yield their positions as strings.
     * For example, two tuple fields give "0" and "1". A variant with neither kind of field gives
     * an empty list, and a named field without a name throws `NullVariantFieldName`.
     */
    private fun getFieldNames(item: RsStructOrEnumItemElement, variantIndex: Int): List<String> {
        val variant = variant(item, variantIndex)
            ?: throw MirLldbException(TransformationReason.MissingVariant)
        return (variant.blockFields?.namedFieldDeclList?.map { declaration ->
            declaration.name
                ?: throw MirLldbException(TransformationReason.NullVariantFieldName)
        }) ?: (variant.tupleFields?.tupleFieldDeclList?.indices?.map { index -> index.toString() })
        ?: emptyList()
    }

    /**
     * Each MIR arithmetic, comparison and equality operator maps to exactly one bridge operator.
     * Pointer `Offset` is rejected.
     */
    private fun mirror(op: MirBinaryOperator): MirLldbBridge.BinaryOperator {
        return when (op) {
            is MirBinaryOperator.Arithmetic -> when (op.op) {
                ArithmeticOp.ADD -> MirLldbBridge.BinaryOperator.Plus
                ArithmeticOp.BIT_AND -> MirLldbBridge.BinaryOperator.BitAnd
                ArithmeticOp.BIT_OR -> MirLldbBridge.BinaryOperator.BitOr
                ArithmeticOp.BIT_XOR -> MirLldbBridge.BinaryOperator.BitXor
                ArithmeticOp.DIV -> MirLldbBridge.BinaryOperator.Div
                ArithmeticOp.MUL -> MirLldbBridge.BinaryOperator.Mult
                // Remainder is mapped to the bridge's `Mod` operator.
                ArithmeticOp.REM -> MirLldbBridge.BinaryOperator.Mod
                ArithmeticOp.SHL -> MirLldbBridge.BinaryOperator.LeftShift
                ArithmeticOp.SHR -> MirLldbBridge.BinaryOperator.RightShift
                ArithmeticOp.SUB -> MirLldbBridge.BinaryOperator.Minus
            }

            is MirBinaryOperator.Comparison -> when (op.op) {
                ComparisonOp.GT -> MirLldbBridge.BinaryOperator.Greater
                ComparisonOp.GTEQ -> MirLldbBridge.BinaryOperator.GreaterEqual
                ComparisonOp.LT -> MirLldbBridge.BinaryOperator.Less
                ComparisonOp.LTEQ -> MirLldbBridge.BinaryOperator.LessEqual
            }

            is MirBinaryOperator.Equality -> when (op.op) {
                EqualityOp.EQ -> MirLldbBridge.BinaryOperator.Equal
                EqualityOp.EXCLEQ -> MirLldbBridge.BinaryOperator.NotEqual
            }

            MirBinaryOperator.Offset ->
                throw MirLldbException(TransformationReason.BinOpOffset)
        }
    }

    /**
     * All three unary operators have direct bridge counterparts, so this mapping never throws.
     */
    private fun mirror(op: MirUnaryOperator): MirLldbBridge.UnaryOperator {
        return when (op) {
            MirUnaryOperator.Neg -> MirLldbBridge.UnaryOperator.Negate
            MirUnaryOperator.Not -> MirLldbBridge.UnaryOperator.Not
            MirUnaryOperator.PtrMetadata -> MirLldbBridge.UnaryOperator.PtrMetadata
        }
    }

    /**
     * Returns the primitive's name for use as a type tag in scalar constants and casts. `TyNever`
     * is tested first so it gets its own reason, and every other non-primitive type throws
     * `NonPrimitiveTy`.
     */
    private fun mirrorAsPrimitive(ty: Ty): String {
        if (ty == TyNever)
            throw MirLldbException(TransformationReason.TyNeverSerialized)
        if (ty !is TyPrimitive)
            throw MirLldbException(TransformationReason.NonPrimitiveTy)
        return ty.name
    }
}
