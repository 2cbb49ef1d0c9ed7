/*
 * Builds Cargo workspace data for the rustc compiler crates so they can be loaded as rustc_private
 * packages. It checks the toolchain's rustc source directory and copies it once per version into a
 * local directory. It writes a workspace Cargo.toml listing the compiler crates, finds a
 * dependency directory and collects package metadata. It then runs build-script checks, cleans the
 * result and tags every package with the RUSTC_PRIVATE origin. The early checks return a
 * RustcPrivateFetchError instead of going on.
 */
package org.ixbetec.cargo.project.workspace

import com.intellij.execution.process.ProcessListener
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.util.io.copyRecursively
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.writeText
import org.ixbetec.cargo.project.model.ProcessProgressListener
import org.ixbetec.cargo.project.model.RustcInfo
import org.ixbetec.cargo.toolchain.ToolchainProvidedSources
import org.ixbetec.cargo.toolchain.ToolchainSourcesFetcher
import org.ixbetec.cargo.toolchain.impl.CargoMetadata
import org.ixbetec.cargo.toolchain.tools.Cargo
import org.ixbetec.cargo.toolchain.tools.CargoCallType
import org.ixbetec.openapiext.RsPathManager
import org.ixbetec.stdext.RsResult

const val RUSTC_PRIVATE_ID_PREFIX = "rustc_private"

internal fun ToolchainSourcesFetcher.fetchRustcSrcInner(
    cargo: Cargo,
    rustcDir: Path,
    buildTargets: List<String>,
    rustcInfo: RustcInfo?,
    cleanDependenciesDir: Boolean,
    listenerProvider: (CargoCallType) -> ProcessListener
): RsResult<CargoWorkspaceData, RustcPrivateFetchError> {
    if (rustcInfo == null) return RsResult.Err(RustcPrivateFetchError.INVALID_RUST_INFO)

    // The directory, its Cargo.lock and its compiler subdirectory must all exist, because the
    // compiler entries later become the workspace members.
    if (Files.notExists(rustcDir) || Files.notExists(rustcDir.resolve("Cargo.lock")) || Files.notExists(rustcDir.resolve("compiler"))) {
        return RsResult.Err(RustcPrivateFetchError.RUST_DEV_COMPONENT_NOT_INSTALLED)
    }
    val rustcVersion = rustcInfo.version ?: return RsResult.Err(RustcPrivateFetchError.INVALID_RUST_VERSION)

    val rustcPrivateLocalCopyDir = run {
        // Work on a local copy of the rustc sources, created once per version
        val srcDir = rustcDir.resolve("compiler")
        val cratesLocalPath = RsPathManager.sourcesLocalCopyDir(ToolchainProvidedSources.RUSTC_PRIVATE, srcDir, rustcVersion)
        // The copy is made only when the version-specific directory is absent, so an existing
        // directory is reused as is.
        if (Files.notExists(cratesLocalPath)) {
            rustcDir.copyRecursively(cratesLocalPath)
        }

        // Create Cargo.toml if it doesn't exist
        val cargoToml = cratesLocalPath.resolve("Cargo.toml")
        // An existing Cargo.toml is left untouched. Otherwise every entry under compiler/ becomes
        // a member, files included; for example, the entry rustc_driver becomes
        // "compiler/rustc_driver".
        if (Files.notExists(cargoToml)) {
            val members = cratesLocalPath.resolve("compiler").listDirectoryEntries().map { "\"compiler/${it.name}\"" }
            val content = """
            [workspace]
            resolver = "2"

            members = [${members.joinToString(separator = ", ")}]
        """.trimIndent()
            cargoToml.writeText(content)
        }
        cratesLocalPath
    }

    // The dependency lookup and the package collector share one listener. The lookup gets it only
    // if it is a ProcessProgressListener, and null otherwise.
    val metadataListener = listenerProvider(CargoCallType.METADATA)
    // The local copy is passed as both directory arguments. A null result aborts with
    // VENDORING_DEPS_FAILED.
    val vendorDir = findDependencyDirectory(
        cargo,
        rustcPrivateLocalCopyDir,
        rustcPrivateLocalCopyDir,
        rustcVersion,
        rustcInfo.rustupActiveToolchain,
        metadataListener as? ProcessProgressListener,
        cleanDependenciesDir
    ) { _, _ -> false } ?: return RsResult.Err(RustcPrivateFetchError.VENDORING_DEPS_FAILED)
    val allPackagesCollector = PackagesCollector(
        cargo,
        vendorDir,
        buildTargets,
        rustcInfo.rustupActiveToolchain,
        additionalEnvVariables(rustcVersion),
        metadataListener,
        RUSTC_PRIVATE_ID_PREFIX
    )
    // Refreshing makes the newly copied directory visible to the virtual file system. Its path
    // becomes the project root of the metadata.
    val path = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(rustcPrivateLocalCopyDir)
        ?: return RsResult.Err(RustcPrivateFetchError.DEPENDENCIES_DIR_NOT_FOUND_IN_VFS)
    allPackagesCollector.collectPackageMetadata(path, "rustc-main")
    // This is built from state the collector accumulates, so collectPackageMetadata must run
    // before it.
    val rustcPrivateMetadata = CargoMetadata.Project(
        allPackagesCollector.allPackages,
        CargoMetadata.Resolve(allPackagesCollector.allNodes),
        1,
        allPackagesCollector.workspaceMembers,
        path.path
    )

    // Build scripts are checked against the local copy, not the toolchain's own directory.
    val rustcPrivateBuildScriptMessages = cargo.fetchBuildScriptsInfo(
        project,
        rustcPrivateLocalCopyDir,
        rustcInfo.version,
        null,
        listenerProvider(CargoCallType.BUILD_SCRIPT_CHECK),
        emptyList(),
        "rustc_type_ir",
        true,
        rustcInfo.rustupActiveToolchain,
        false
    )
    // Cleaning uses the pair returned here, so any replaced symlink paths reach the final
    // workspace data.
    val (newRustcPrivateMetadata, newRustcPrivateBuildScriptMessages) = cargo.replacePathsSymlinkIfNeeded(rustcPrivateMetadata, rustcPrivateBuildScriptMessages, rustcPrivateLocalCopyDir)
    val rustcPrivateWorkspaceData = CargoMetadata.clean(project, newRustcPrivateMetadata, newRustcPrivateBuildScriptMessages, rustcPrivateLocalCopyDir)

    // Only the package origin changes; the rest of the cleaned workspace data is kept.
    val updatedPackages = rustcPrivateWorkspaceData.packages.map { it.copy(origin = PackageOrigin.RUSTC_PRIVATE) }
    val updatedWorkspaceData = rustcPrivateWorkspaceData.copy(packages = updatedPackages)
    return RsResult.Ok(updatedWorkspaceData)
}
