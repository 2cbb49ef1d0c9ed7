package org.ixbetec.cargo.toolchain.tools

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.intellij.execution.configuration.EnvironmentVariablesData
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.process.ProcessOutput
import com.intellij.openapi.project.Project
import java.nio.file.Path
import org.ixbetec.cargo.toolchain.RsToolchainBase
import org.ixbetec.cargo.toolchain.impl.CargoMetadata
import org.ixbetec.cargo.toolchain.impl.CargoMetadataException
import org.ixbetec.cargo.toolchain.impl.RustcVersion
import org.ixbetec.cargo.util.parseSemVer
import org.ixbetec.openapiext.RsProcessExecutionException
import org.ixbetec.stdext.RsResult

/** The `cargo` of a toolchain. A non-null `toolchainOverride` runs it as `cargo +toolchainOverride …`. */
class Cargo(val toolchain: RsToolchainBase) {

    fun execute(
        projectDirectory: Path,
        args: List<String>,
        toolchainOverride: String? = null,
        environment: EnvironmentVariablesData = EnvironmentVariablesData.DEFAULT,
        listener: ProcessListener? = null
    ): RsResult<ProcessOutput, RsProcessExecutionException> =
        toolchain.execute("cargo", projectDirectory, listOfNotNull(toolchainOverride?.let { "+$it" }) + args, environment, listener)

    /** Runs `cargo vendor` in [projectDirectory], putting the sources of its dependencies into [dstPath]. */
    fun vendorDependencies(
        owner: Project,
        projectDirectory: Path,
        dstPath: Path,
        toolchainOverride: String?,
        environment: EnvironmentVariablesData,
        listener: ProcessListener?
    ): RsResult<Unit, RsProcessExecutionException> =
        when (val result = execute(projectDirectory, listOf("vendor", dstPath.toString()), toolchainOverride, environment, listener)) {
            is RsResult.Err -> result
            is RsResult.Ok -> if (result.ok.exitCode == 0) RsResult.Ok(Unit)
            else RsResult.Err(RsProcessExecutionException.FailedWithNonZeroExitCode(result.ok))
        }

    /** `cargo metadata` of the project in [projectDirectory], its packages limited to [buildTargets] if any. */
    fun fetchMetadata(
        owner: Project,
        projectDirectory: Path,
        buildTargets: List<String>,
        toolchainOverride: String?,
        environment: EnvironmentVariablesData,
        listener: ProcessListener?
    ): RsResult<CargoMetadata.Project, Exception> {
        val args = listOf("metadata", "--format-version", "1") + buildTargets.flatMap { listOf("--filter-platform", it) }
        val output = when (val result = execute(projectDirectory, args, toolchainOverride, environment, listener)) {
            is RsResult.Err -> return result
            is RsResult.Ok -> result.ok
        }
        if (output.exitCode != 0) return RsResult.Err(CargoMetadataException(output.stderr.trim()))
        return try {
            RsResult.Ok(Gson().fromJson(output.stdout, CargoMetadata.Project::class.java))
        } catch (e: JsonParseException) {
            RsResult.Err(CargoMetadataException("Can't parse cargo metadata output: ${e.message}"))
        }
    }

    /**
     * Runs `cargo check --message-format=json` (for [packageName] only, if given) and keeps what the build
     * scripts reported. [rustcBootstrap] lets nightly features be used on a stable toolchain; from 1.74
     * `--keep-going` lets the build scripts of the other packages run after an error. Null if cargo could
     * not be run.
     */
    fun fetchBuildScriptsInfo(
        owner: Project,
        projectDirectory: Path,
        rustcVersion: RustcVersion?,
        environment: EnvironmentVariablesData?,
        listener: ProcessListener,
        buildTargets: List<String>,
        packageName: String?,
        rustcBootstrap: Boolean,
        toolchainOverride: String?,
        allTargets: Boolean
    ): List<CargoMetadata.BuildScriptMessage>? {
        val env = environment ?: EnvironmentVariablesData.DEFAULT
        val args = listOf("check", "--message-format=json") +
            listOfNotNull(packageName).flatMap { listOf("--package", it) } +
            buildTargets.flatMap { listOf("--target", it) } +
            listOfNotNull("--all-targets".takeIf { allTargets }, "--keep-going".takeIf { rustcVersion != null && rustcVersion.semver >= KEEP_GOING })
        val runEnv = if (rustcBootstrap) EnvironmentVariablesData.create(env.envs + ("RUSTC_BOOTSTRAP" to "1"), env.isPassParentEnvs) else env
        val output = (execute(projectDirectory, args, toolchainOverride, runEnv, listener) as? RsResult.Ok)?.ok ?: return null
        val gson = Gson()
        return output.stdout.lineSequence()
            .filter { it.startsWith("{") && "\"build-script-executed\"" in it }
            .map { gson.fromJson(it, CargoMetadata.BuildScriptMessage::class.java) }
            .filter { it.reason == "build-script-executed" }
            .toList()
    }

    /**
     * Cargo reports real paths; when [projectDirectory] is reached through a symlink, the paths of
     * [metadata] and [buildMessages] under its real path are moved back under [projectDirectory].
     */
    fun replacePathsSymlinkIfNeeded(
        metadata: CargoMetadata.Project,
        buildMessages: List<CargoMetadata.BuildScriptMessage>?,
        projectDirectory: Path
    ): Pair<CargoMetadata.Project, List<CargoMetadata.BuildScriptMessage>?> {
        val given = projectDirectory.toAbsolutePath().normalize().toString()
        val real = projectDirectory.toRealPath().toString()
        if (given == real) return metadata to buildMessages
        fun String.fix(): String = if (this == real || startsWith("$real/")) given + substring(real.length) else this
        val packages = metadata.packages.map { pkg ->
            pkg.copy(manifest_path = pkg.manifest_path.fix(), targets = pkg.targets.map { it.copy(src_path = it.src_path.fix()) })
        }
        return metadata.copy(packages = packages, workspace_root = metadata.workspace_root.fix()) to
            buildMessages?.map { it.copy(out_dir = it.out_dir?.fix()) }
    }

    private companion object {
        val KEEP_GOING = "1.74.0".parseSemVer()
    }
}

fun RsToolchainBase.cargo(): Cargo = Cargo(this)
