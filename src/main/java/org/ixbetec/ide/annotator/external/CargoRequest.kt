package org.ixbetec.ide.annotator.external

import org.ixbetec.cargo.toolchain.RsToolchainBase
import org.ixbetec.cargo.toolchain.tools.CargoCheckArgs

/** A request to the external linter service. */
sealed class CargoRequest {
    /** What one run of the linter needs. */
    class LinterArgs(val toolchain: RsToolchainBase, val args: CargoCheckArgs)

    /** Highlight one document with the result of a run for its Cargo project. */
    class DocumentHighlight(val documentToHighlight: DocumentToHighlight, val linterArgs: LinterArgs) : CargoRequest()

    /** Report the problems of every Cargo project of [projectArgs]. */
    class ProjectProblems(val projectArgs: List<LinterArgs>) : CargoRequest()
}
