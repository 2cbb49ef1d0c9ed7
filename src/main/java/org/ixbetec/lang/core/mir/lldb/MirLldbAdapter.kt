package org.ixbetec.lang.core.mir.lldb

import org.ixbetec.lang.core.mir.MirBuilder
import org.ixbetec.lang.core.psi.ext.RsInferenceContextOwner

/**
 * Turns the MIR of an expression into the bridge's form. The expression is built into one function,
 * so there is no callee to inline.
 */
object MirLldbAdapter {
    fun convertAndInline(owner: RsInferenceContextOwner): MirLldbBridge {
        val (function, args) = MirBuilder.build(owner)
        return MirLldbBridge(listOf(function), args)
    }
}
