package org.ixbetec.cargo.project.model

import java.nio.file.Path
import org.ixbetec.cargo.project.workspace.CargoWorkspaceData

/** A Cargo project of the IDE project: its [manifest] and its [workspace], null when it could not be loaded. */
class CargoProject(val manifest: Path, val workspace: CargoWorkspaceData?) {
    override fun toString(): String = "CargoProject($manifest, packages ${workspace?.packages?.map { it.name }})"
}
