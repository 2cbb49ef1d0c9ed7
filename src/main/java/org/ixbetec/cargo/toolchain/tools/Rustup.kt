package org.ixbetec.cargo.toolchain.tools

import com.intellij.openapi.project.Project
import com.intellij.util.io.copyRecursively
import java.nio.file.Files
import java.nio.file.Path
import org.ixbetec.cargo.toolchain.RsToolchainBase
import org.ixbetec.cargo.toolchain.ToolchainProvidedSources
import org.ixbetec.cargo.toolchain.impl.RustcVersion
import org.ixbetec.openapiext.RsPathManager
import org.ixbetec.stdext.RsResult

/** The `rustup` that manages [toolchain], used for the Cargo project in [projectDirectory]. */
class Rustup(val toolchain: RsToolchainBase, val projectDirectory: Path?) {

    /**
     * Copies the sources that a rustup component put at [sourcesRoot] to the local copy that
     * fetchRustcSrcInner works on (keyed by their `compiler` folder).
     */
    fun copyToolchainProvidedSources(sourceType: ToolchainProvidedSources, sourcesRoot: Path, rustcVersion: RustcVersion) {
        val target = RsPathManager.sourcesLocalCopyDir(sourceType, sourcesRoot.resolve("compiler"), rustcVersion)
        Files.createDirectories(target.parent)
        sourcesRoot.copyRecursively(target)
    }

    companion object {
        /** Runs a `rustup-init` found on the search path; the toolchain it installed, or null. */
        fun installRustup(project: Project): Rustup? {
            val installer = RsToolchainBase.searchPath().map { RsToolchainBase(it) }.firstOrNull { it.hasExecutable("rustup-init") }
                ?: return null
            val result = installer.execute("rustup-init", null, listOf("-y"))
            if ((result as? RsResult.Ok)?.ok?.exitCode != 0) return null
            return RsToolchainBase.suggest(null)?.rustup(null)
        }
    }
}

/** The rustup beside the toolchain's tools, if there is one. */
fun RsToolchainBase.rustup(projectDirectory: Path?): Rustup? =
    if (hasExecutable("rustup")) Rustup(this, projectDirectory) else null
