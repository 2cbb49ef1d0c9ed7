package org.ixbetec.cargo.toolchain

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import org.ixbetec.RsBundle

/** Sources that come with a toolchain component; [sysrootPath] is where the component puts them. */
enum class ToolchainProvidedSources(val sysrootPath: String) {
    RUSTC_PRIVATE("lib/rustlib/rustc-src/rust"),
}

fun getDependenciesFetchingErrorTitle(sourceType: ToolchainProvidedSources): String =
    RsBundle.message("toolchain.sources.dependencies.error", sourceType.name.lowercase())

fun getMetadataErrorTitle(sourceType: ToolchainProvidedSources): String =
    RsBundle.message("toolchain.sources.metadata.error", sourceType.name.lowercase())

/**
 * Moves [path], which lies in the unpacked sources of package [libName] [version] (a folder named
 * `libName-version` or `libName`), into the copy that `cargo vendor` made of that package in
 * [dependenciesDir] (`libName`, or `libName-version` when several versions are vendored).
 * A path outside such a folder is returned as is.
 */
fun remapVendoredDependencyPath(path: String, dependenciesDir: Path, libName: String, version: String): String {
    val names = Paths.get(path).map { it.toString() }
    val index = names.indexOf("$libName-$version").takeIf { it >= 0 } ?: names.indexOf(libName)
    if (index < 0) return path
    val vendored = dependenciesDir.resolve("$libName-$version").takeIf { Files.exists(it) } ?: dependenciesDir.resolve(libName)
    return names.drop(index + 1).fold(vendored) { dir, name -> dir.resolve(name) }.toString()
}
