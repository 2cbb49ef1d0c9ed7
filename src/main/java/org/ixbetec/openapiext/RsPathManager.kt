package org.ixbetec.openapiext

import com.intellij.openapi.util.registry.Registry
import com.intellij.platform.eel.EelDescriptor
import com.intellij.platform.eel.provider.getEelDescriptor
import java.nio.file.Path
import java.nio.file.Paths
import org.ixbetec.cargo.toolchain.ToolchainProvidedSources
import org.ixbetec.cargo.toolchain.impl.RustcVersion

/**
 * Folders of the plug-in's own data: local copies of toolchain sources and their vendored dependencies.
 * All lie under the folder named by the registry key [DATA_DIR_KEY], by default `~/.ixbetec-rust`.
 */
object RsPathManager {
    private const val DATA_DIR_KEY = "org.ixbetec.rust.data.dir"

    private fun dataDir(): Path =
        Registry.get(DATA_DIR_KEY).asString().ifEmpty { null }?.let { Paths.get(it) }
            ?: Paths.get(System.getProperty("user.home"), ".ixbetec-rust")

    /** One copy a version of the sources found in [srcDir]. */
    fun sourcesLocalCopyDir(sourceType: ToolchainProvidedSources, srcDir: Path, version: RustcVersion): Path =
        sourcesLocalCopyDir(sourceType, srcDir.getEelDescriptor()).resolve(versionDirName(srcDir, version))

    /** The folder holding every local copy of [sourceType] sources. */
    fun sourcesLocalCopyDir(sourceType: ToolchainProvidedSources, eelDescriptor: EelDescriptor): Path =
        dataDir().resolve("sources").resolve(sourceType.name.lowercase())

    fun dependenciesDir(sourceType: ToolchainProvidedSources, srcDir: Path, version: RustcVersion): Path =
        dataDir().resolve("dependencies").resolve(sourceType.name.lowercase()).resolve(versionDirName(srcDir, version))

    private fun versionDirName(srcDir: Path, version: RustcVersion): String =
        "${version.semver.parsedVersion}-${Integer.toHexString(srcDir.toAbsolutePath().normalize().toString().hashCode())}"
}
