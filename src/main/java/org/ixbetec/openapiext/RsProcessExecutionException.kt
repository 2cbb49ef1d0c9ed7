package org.ixbetec.openapiext

import com.intellij.execution.process.ProcessOutput

/** Why running a tool of the toolchain failed. */
sealed class RsProcessExecutionException(message: String) : Exception(message) {
    /** The process could not be started. */
    class Start(message: String) : RsProcessExecutionException(message)

    /** The process was ended by a signal (killed or crashed) before it finished its work. */
    class ProcessAborted(output: ProcessOutput) : RsProcessExecutionException(output.stderr)

    class FailedWithNonZeroExitCode(output: ProcessOutput) : RsProcessExecutionException(output.stderr)
}
