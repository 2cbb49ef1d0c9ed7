package org.ixbetec.cargo.toolchain.impl

import java.nio.file.Path
import java.nio.file.Paths
import org.ixbetec.cargo.project.workspace.CargoWorkspaceData
import org.ixbetec.cargo.project.workspace.PackageOrigin

/** The JSON of `cargo metadata --format-version 1` (the fields the plug-in reads, under their JSON names). */
@Suppress("PropertyName")
object CargoMetadata {
    data class Project(
        val packages: List<Package>,
        val resolve: Resolve,
        val version: Int,
        val workspace_members: List<String>,
        val workspace_root: String
    )

    data class Package(
        val name: String,
        val version: String,
        val id: String,
        /** Null for a package from a local path */
        val source: String?,
        val manifest_path: String,
        val targets: List<Target>,
        val dependencies: List<Dependency>
    )

    data class Target(val name: String, val kind: List<String>, val src_path: String)

    /** A dependency as declared in the manifest; [kind] is null for a normal one, else "dev" or "build". */
    data class Dependency(val name: String, val kind: String?)

    data class Resolve(val nodes: List<ResolveNode>)

    data class ResolveNode(val id: String, val dependencies: List<String>, val deps: List<Dep>?)

    /** A resolved dependency: [name] is the crate name the dependent uses. */
    data class Dep(val name: String, val pkg: String, val dep_kinds: List<DepKindInfo>?)

    data class DepKindInfo(val kind: String?)

    /** A `build-script-executed` message of `cargo check --message-format=json`. */
    data class BuildScriptMessage(val reason: String, val package_id: String, val out_dir: String?)

    /**
     * The workspace model of [metadata]: workspace members get the WORKSPACE origin, other packages
     * DEPENDENCY; each package gets the out dir its build script reported in [buildMessages]
     * (whose ids may lack the prefix that the packages' ids were given).
     */
    fun clean(
        project: com.intellij.openapi.project.Project,
        metadata: Project,
        buildMessages: List<BuildScriptMessage>?,
        projectDirectory: Path
    ): CargoWorkspaceData {
        val members = metadata.workspace_members.toSet()
        val nodes = metadata.resolve.nodes.associateBy { it.id }
        val packages = metadata.packages.map { pkg ->
            CargoWorkspaceData.Package(
                id = pkg.id,
                name = pkg.name,
                version = pkg.version,
                rootPath = Paths.get(pkg.manifest_path).parent.toString(),
                targets = pkg.targets.map { CargoWorkspaceData.Target(it.name, it.kind.firstOrNull().orEmpty(), it.src_path) },
                dependencies = nodes[pkg.id]?.deps.orEmpty().map { CargoWorkspaceData.Dependency(it.pkg, it.name) },
                origin = if (pkg.id in members) PackageOrigin.WORKSPACE else PackageOrigin.DEPENDENCY,
                outDirPath = buildMessages?.lastOrNull { pkg.id == it.package_id || pkg.id.endsWith(" ${it.package_id}") }?.out_dir
            )
        }
        return CargoWorkspaceData(packages, metadata.workspace_root)
    }
}
