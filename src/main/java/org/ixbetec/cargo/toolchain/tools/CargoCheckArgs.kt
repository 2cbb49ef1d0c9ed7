package org.ixbetec.cargo.toolchain.tools

import com.intellij.openapi.util.registry.Registry
import com.intellij.util.execution.ParametersListUtil
import java.nio.file.Path

/** A run of the external [linter] in [cargoProjectDirectory]; [extraArguments] follow the linter's own. */
class CargoCheckArgs(val linter: Linter, val cargoProjectDirectory: Path, val extraArguments: List<String>) {
    enum class Linter(val command: String) { CARGO_CHECK("check"), CLIPPY("clippy") }

    companion object {
        /** The linter and extra arguments chosen in the registry, for the Cargo project in [dir]. */
        fun forCargoProject(dir: Path): CargoCheckArgs = CargoCheckArgs(
            Linter.valueOf(Registry.get("org.ixbetec.external.linter").asString()),
            dir,
            ParametersListUtil.parse(Registry.get("org.ixbetec.external.linter.arguments").asString(), false, true)
        )
    }
}
