package org.ixbetec.cargo.project.workspace

/** The packages of a Cargo workspace rooted at [workspaceRoot], as `cargo metadata` describes them. */
data class CargoWorkspaceData(val packages: List<Package>, val workspaceRoot: String?) {
    /**
     * [rootPath] is the folder of the package's Cargo.toml; [outDirPath] the OUT_DIR of its build script,
     * if one ran.
     */
    data class Package(
        val id: String,
        val name: String,
        val version: String,
        val rootPath: String,
        val targets: List<Target>,
        val dependencies: List<Dependency>,
        val origin: PackageOrigin,
        val outDirPath: String?
    )

    /** [kind] is cargo's first kind of the target: lib, bin, test, example, bench, custom-build… */
    data class Target(val name: String, val kind: String, val crateRootPath: String)

    /** A dependency on the package [id], under the crate name [name]. */
    data class Dependency(val id: String, val name: String)
}
