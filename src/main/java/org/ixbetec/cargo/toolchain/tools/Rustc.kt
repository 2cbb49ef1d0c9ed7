/*
 * Runs the toolchain's rustc to read its release version and its sysroot. Both queries go through
 * one helper that turns any failed or non-zero run into null, so callers see only null or usable
 * output.
 */
package org.ixbetec.cargo.toolchain.tools

import com.intellij.openapi.project.Project
import com.intellij.util.text.SemVer
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import org.ixbetec.cargo.toolchain.RsToolchainBase
import org.ixbetec.cargo.toolchain.ToolchainProvidedSources
import org.ixbetec.cargo.toolchain.impl.RustcVersion
import org.ixbetec.stdext.RsResult

/**
 * Keeps no state besides the toolchain, so rustc() makes a fresh instance for each use.
 */
class Rustc(val toolchain: RsToolchainBase) {

    /** The `release:` line of `rustc --version --verbose`. */
    fun queryVersion(workingDirectory: Path?): RustcVersion? =
        run(workingDirectory, "--version", "--verbose")?.lineSequence()
            ?.firstOrNull { it.startsWith("release:") }
            ?.let { SemVer.parseFromText(it.substringAfter(':').trim()) }
            ?.let { RustcVersion(it) }

    /** Where the toolchain component of [sourceType] put its sources in the sysroot, if it is installed. */
    fun getProvidedSourcesFromSysroot(sourceType: ToolchainProvidedSources, project: Project, projectDirectory: Path): Path? {
        // Blank output counts as no sysroot, so it is never resolved as an empty relative path.
        val sysroot = run(projectDirectory, "--print", "sysroot")?.trim()?.ifEmpty { null } ?: return null
        return Paths.get(sysroot).resolve(sourceType.sysrootPath).takeIf { Files.isDirectory(it) }
    }

    /**
     * Untrimmed stdout of a run that started and exited with 0; null otherwise.
     */
    private fun run(workingDirectory: Path?, vararg args: String): String? =
        (toolchain.execute("rustc", workingDirectory, args.toList()) as? RsResult.Ok)?.ok?.takeIf { it.exitCode == 0 }?.stdout
}

fun RsToolchainBase.rustc(): Rustc = Rustc(this)
