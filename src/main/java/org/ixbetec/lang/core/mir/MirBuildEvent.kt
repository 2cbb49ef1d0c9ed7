/*
 * Records which single stage of a MIR build failed as four separate flags, so statistics can count
 * each failure kind on its own.
 */
package org.ixbetec.lang.core.mir

import org.ixbetec.lang.core.mir.lldb.MirLldbException.MirNotBuiltReason

/**
 * The stages of a MIR build that failed, as statistics record them.
 */
data class MirBuildEvent(
    val mirError: Boolean,
    val mirIncomplete: Boolean,
    val thirError: Boolean,
    val thirIncomplete: Boolean
) {
    companion object {
        /**
         * Exactly one flag is true, the one matching reason; for example ThirIncomplete gives
         * (false, false, false, true).
         */
        fun getFrom(reason: MirNotBuiltReason): MirBuildEvent = MirBuildEvent(
            mirError = reason == MirNotBuiltReason.MirError,
            mirIncomplete = reason == MirNotBuiltReason.MirIncomplete,
            thirError = reason == MirNotBuiltReason.ThirError,
            thirIncomplete = reason == MirNotBuiltReason.ThirIncomplete
        )
    }
}
