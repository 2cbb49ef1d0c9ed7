/*
 * Vendors and describes the crates behind sources that ship with a Rust toolchain.
 * findDependencyDirectory runs `cargo vendor` into a per-version directory. PackagesCollector
 * walks `cargo metadata` depth-first from one workspace member, prefixing every id and pointing
 * registry or git packages at that vendored copy. The companion's fetchSources is the only way to
 * build an instance, and it hands the instance to caller lambdas as their receiver. When those
 * lambdas fail, it retries with a cleaned vendor directory, or with sources re-copied through
 * tryRecopySources.
 */
package org.ixbetec.cargo.toolchain

import com.intellij.execution.configuration.EnvironmentVariablesData
import com.intellij.execution.process.ProcessListener
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.eel.provider.getEelDescriptor
import com.intellij.platform.eel.provider.utils.EelPathUtils
import com.intellij.util.io.delete
import com.intellij.util.text.SemVer
import java.io.IOException
import java.nio.file.Path
import kotlin.io.path.exists
import org.ixbetec.cargo.project.model.ProcessProgressListener
import org.ixbetec.cargo.toolchain.impl.CargoMetadata
import org.ixbetec.cargo.toolchain.impl.CargoMetadataException
import org.ixbetec.cargo.toolchain.impl.RustcVersion
import org.ixbetec.cargo.toolchain.tools.Cargo
import org.ixbetec.cargo.toolchain.tools.rustc
import org.ixbetec.cargo.toolchain.tools.Rustup
import org.ixbetec.cargo.toolchain.tools.rustup
import org.ixbetec.cargo.util.parseSemVer
import org.ixbetec.openapiext.RsPathManager
import org.ixbetec.openapiext.RsProcessExecutionException
import org.ixbetec.openapiext.pathAsPath
import org.ixbetec.stdext.RsResult

class ToolchainSourcesFetcher private constructor(
    private val sourceType: ToolchainProvidedSources,
    val project: Project,
) {
    /**
     * Returns the directory with the vendored dependencies of [sourceType] sources,
     * running `cargo vendor` into [RsPathManager.dependenciesDir] if it doesn't exist yet.
     * Returns `null` if the directory can't be cleaned or vendoring fails.
     */
    fun findDependencyDirectory(
        cargo: Cargo,
        srcDir: Path,
        packageToVendorDir: Path,
        version: RustcVersion,
        activeToolchain: String?,
        listener: ProcessProgressListener?,
        cleanDependencies: Boolean,
        bundledDependenciesProvider: (Path, RustcVersion) -> Boolean
    ): Path? {
        // The path depends on the source type, the source dir and the rustc version, so each
        // toolchain version vendors into its own directory.
        val dependenciesDir = RsPathManager.dependenciesDir(sourceType, srcDir, version)
        LOG.info("${sourceType.name} vendor dir is $dependenciesDir")
        var dependenciesDirExists = dependenciesDir.exists()
        // An existing dir with cleaning on is deleted and vendored again, and an existing dir
        // without cleaning is reused. A missing dir without cleaning first goes to the bundled
        // provider, which reports whether it made the dir available, and a missing dir with
        // cleaning is vendored directly.
        if (dependenciesDirExists && cleanDependencies) {
            try {
                dependenciesDir.delete(true)
            } catch (e: IOException) {
                // If the stale directory can't be removed, vendoring is not attempted, because it
                // would write over stale content.
                LOG.error(e)
                return null
            }
            dependenciesDirExists = false
        } else if (!dependenciesDirExists && !cleanDependencies) {
            dependenciesDirExists = bundledDependenciesProvider(dependenciesDir, version)
        }

        if (!dependenciesDirExists) {
            // The same version-dependent variables used elsewhere are passed here, so `cargo
            // vendor` also sees RUSTC_BOOTSTRAP on new toolchains.
            val vendorDirectoryResult = cargo.vendorDependencies(
                project, packageToVendorDir, dependenciesDir, activeToolchain,
                additionalEnvVariables(version), listener
            )
            when (vendorDirectoryResult) {
                is RsResult.Ok -> vendorDirectoryResult.ok
                is RsResult.Err -> {
                    val err = vendorDirectoryResult.err
                    // A null message is reported as an empty string rather than skipping the
                    // listener notification.
                    listener?.error(getDependenciesFetchingErrorTitle(sourceType), err.message ?: "")
                    LOG.warn(err)
                    return null
                }
            }
        }
        return dependenciesDir
    }

    /**
     * Collects packages and resolve nodes from `cargo metadata`,
     * prefixing their ids with [idPrefix] and remapping vendored paths into [dependenciesDir].
     */
    inner class PackagesCollector(
        private val cargo: Cargo,
        private val dependenciesDir: Path,
        private val buildTargets: List<String>,
        private val activeToolchain: String?,
        private val environmentVariables: EnvironmentVariablesData,
        private val listener: ProcessListener?,
        private val idPrefix: String
    ) {
        /**
         * Holds raw, unprefixed ids and is shared across calls to collectPackageMetadata, so a
         * crate reached from several roots or sources is emitted only once.
         */
        private val visitedPackages: MutableSet<String> = mutableSetOf()

        private fun remapPath(path: String, libName: String, version: String): String {
            return remapVendoredDependencyPath(path, dependenciesDir, libName, version)
        }

        /**
         * These three lists grow with every collectPackageMetadata call on this collector, and
         * nothing in this class clears them.
         */
        val workspaceMembers: MutableList<String> = mutableListOf()
        val allPackages: MutableList<CargoMetadata.Package> = mutableListOf()
        val allNodes: MutableList<CargoMetadata.ResolveNode> = mutableListOf()

        private fun walk(metadata: CargoMetadata.Project, id: String, root: Boolean) {
            if (visitedPackages.contains(id)) return
            // For example, with idPrefix "std", the id "core 0.0.0" becomes "(std) core 0.0.0".
            val finalId = toId(id)
            if (root) {
                workspaceMembers += finalId
            }
            visitedPackages += id

            // first throws NoSuchElementException if the metadata lacks a package or resolve node
            // with this id.
            val pkg = metadata.packages.first { it.id == id }
            val pkgNode = metadata.resolve.nodes.first { it.id == id }
            val nodeDeps = mutableListOf<CargoMetadata.Dep>()
            val nodeDependencies = mutableListOf<String>()
            for (dep in pkgNode.deps.orEmpty()) {
                // Cargo reports normal dependencies with a null kind, so this drops dev and build
                // edges, and a dep with no dep_kinds at all is skipped.
                val nonDevDeps = (dep.dep_kinds?.filter { it.kind == null } ?: emptyList())
                if (nonDevDeps.isEmpty()) continue

                nodeDependencies += toId(dep.pkg)
                nodeDeps += dep.copy(pkg = toId(dep.pkg), dep_kinds = nonDevDeps)
                // The recursion is depth-first and the node is added after its children, so
                // allNodes ends up in post-order.
                walk(metadata, dep.pkg, false)
            }
            allNodes += pkgNode.copy(id = finalId, dependencies = nodeDependencies, deps = nodeDeps)

            // A null source marks a local path package, which keeps its real paths, while registry
            // or git packages are rewritten into the vendored copy.
            val (newManifestPath, newTargets) = if (pkg.source != null) {
                val newManifestPath = remapPath(pkg.manifest_path, pkg.name, pkg.version)
                val newTargets = pkg.targets.map { it.copy(src_path = remapPath(it.src_path, pkg.name, pkg.version)) }
                newManifestPath to newTargets
            } else {
                pkg.manifest_path to pkg.targets
            }
            val newPkg = pkg.copy(
                id = finalId,
                manifest_path = newManifestPath,
                targets = newTargets,
                dependencies = pkg.dependencies.filter { it.kind == null }
            )
            allPackages += newPkg
        }

        fun collectPackageMetadata(
            file: VirtualFile,
            rootPackage: String = "sysroot"
        ) {
            val manifest = file.findChild("Cargo.toml")
            if (manifest == null) {
                LOG.warn("There isn't `Cargo.toml` in `${file.path}` directory")
                return
            }
            val result = cargo.fetchMetadata(
                project,
                file.pathAsPath,
                buildTargets,
                activeToolchain,
                environmentVariables,
                listener
            )

            when (result) {
                is RsResult.Ok -> {
                    val metadataProject = result.ok
                    // The root is the first member whose id contains rootPackage as a substring,
                    // otherwise the first member. first throws if workspace_members is empty.
                    val rootPackageId = metadataProject.workspace_members.firstOrNull { id ->
                        rootPackage in id
                    } ?: metadataProject.workspace_members.first()

                    walk(metadataProject, rootPackageId, root = true)
                }

                is RsResult.Err -> {
                    val error = result.err
                    (listener as? ProcessProgressListener)?.error(getMetadataErrorTitle(sourceType), error.message ?: "")
                    // The error is rethrown after notifying the listener, so the companion's
                    // fetchSources can choose whether to retry.
                    throw error
                }
            }
        }

        private fun toId(id: String): String = "(${idPrefix}) $id"
    }

    /**
     * Sources are fetched again with a cleaned `vendor/` directory if `cargo metadata` fails,
     * and once more after re-copying the sources if the process was aborted.
     */
    companion object {
        private val LOG = Logger.getInstance(ToolchainSourcesFetcher::class.java)

        /**
         * A prerelease sorts below its release, so 1.72.0-beta, 1.72.0 and later all compare at or
         * above this value.
         */
        private val RUSTC_1_72_BETA: SemVer = "1.72.0-beta".parseSemVer()

        /**
         * Starts with a kept vendor directory and allows one source re-copy.
         */
        fun <T> fetchSources(
            sourceType: ToolchainProvidedSources,
            project: Project,
            sourcesProvider: ToolchainSourcesFetcher.(cleanDependenciesDir: Boolean) -> T?,
            copy: ToolchainSourcesFetcher.() -> Boolean
        ): T? = fetchSources(
            ToolchainSourcesFetcher(sourceType, project),
            sourcesProvider = sourcesProvider,
            copy = copy
        )

        private fun <T> fetchSources(
            fetcher: ToolchainSourcesFetcher,
            cleanDependenciesDir: Boolean = false,
            cleanCopyDir: Boolean = true,
            sourcesProvider: ToolchainSourcesFetcher.(cleanDependenciesDir: Boolean) -> T?,
            copy: ToolchainSourcesFetcher.() -> Boolean
        ): T? {
            // Attempts are at most three. For example, a CargoMetadataException first retries with
            // cleaning, and a ProcessAborted on that retry calls copy and runs once more with
            // cleanCopyDir false, after which any failure yields null.
            try {
                return fetcher.sourcesProvider(cleanDependenciesDir)
            } catch (pce: ProcessCanceledException) {
                // Cancellation is rethrown untouched so it is never turned into a retry or a null
                // result.
                throw pce
            } catch (e: Throwable) {
                // Cleaning is retried only from an attempt that did not clean already, which stops
                // endless loops.
                val retryWithVendorDirCleaning = !cleanDependenciesDir && e is CargoMetadataException
                if (retryWithVendorDirCleaning) {
                    LOG.warn(e)
                }
                return when {
                    retryWithVendorDirCleaning -> fetchSources(
                        fetcher,
                        cleanDependenciesDir = true,
                        cleanCopyDir,
                        sourcesProvider, copy
                    )
                    // Because && short-circuits, copy runs only for an aborted process while
                    // re-copying is still allowed. A false result from copy falls through to null.
                    cleanCopyDir && e is RsProcessExecutionException.ProcessAborted
                            && fetcher.copy() -> fetchSources(
                        fetcher,
                        cleanDependenciesDir = true,
                        cleanCopyDir = false,
                        sourcesProvider, copy
                    )
                    else -> null
                }
            }
        }
    }

    fun tryRecopySources(
        cargoProjectDirectory: Path?,
        toolchain: RsToolchainBase?,
        rustcVersion: RustcVersion
    ): Boolean {
        if (cargoProjectDirectory != null && toolchain != null) {
            // The old local copy is removed before the sysroot lookup, so it is gone even when
            // this method returns false.
            EelPathUtils.deleteRecursively(RsPathManager.sourcesLocalCopyDir(sourceType, toolchain.location.getEelDescriptor()))
            val rustup = toolchain.rustup(cargoProjectDirectory)
            val rustcSourceRoot = toolchain.rustc().getProvidedSourcesFromSysroot(sourceType, project, cargoProjectDirectory)

            // True means a source root was found in the sysroot and a copy was requested from
            // rustup.
            if (rustcSourceRoot != null) {
                rustup?.copyToolchainProvidedSources(sourceType, rustcSourceRoot, rustcVersion)
                return true
            }
        }

        return false
    }

    /**
     * Sets `RUSTC_BOOTSTRAP=1` for rustc 1.72.0-beta and newer.
     */
    fun additionalEnvVariables(version: RustcVersion): EnvironmentVariablesData {
        // Below 1.72.0-beta the default data is used. Otherwise the map is created with passing of
        // the parent environment enabled, so it only adds RUSTC_BOOTSTRAP.
        return if (version.semver >= RUSTC_1_72_BETA) {
            EnvironmentVariablesData.create(mapOf("RUSTC_BOOTSTRAP" to "1"), true)
        } else {
            EnvironmentVariablesData.DEFAULT
        }
    }
}
