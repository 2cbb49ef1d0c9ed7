package org.ixbetec.lang.core.mir.lldb

/**
 * Thrown when an expression cannot be turned into a [MirLldbBridge]; [friendlyText] tells why.
 */
class MirLldbException(val reason: Reason) : Exception() {

    constructor(reason: TransformationReason) : this(Reason.Transformation(reason))

    val friendlyText: String
        get() = when (reason) {
            is Reason.MirNotBuilt -> "MIR could not be built: ${reason.reason}"
            is Reason.Transformation -> "MIR could not be transformed for LLDB: ${reason.reason}"
            is Reason.VerificationDeclined -> "MIR verification declined the expression (${reason.reason}): ${reason.message}"
        }

    override val message: String get() = friendlyText

    sealed class Reason {
        data class MirNotBuilt(val reason: MirNotBuiltReason) : Reason()
        data class Transformation(val reason: TransformationReason) : Reason()
        data class VerificationDeclined(val reason: VerificationReason, val message: String) : Reason()
    }

    /** Which stage failed: THIR (the typed tree of the expression) or MIR, with errors or left incomplete. */
    enum class MirNotBuiltReason {
        ThirError, ThirIncomplete, MirError, MirIncomplete
    }

    enum class TransformationReason {
        UnsupportedConst, UnsupportedOperator
    }

    enum class VerificationReason {
        SideEffects
    }
}
