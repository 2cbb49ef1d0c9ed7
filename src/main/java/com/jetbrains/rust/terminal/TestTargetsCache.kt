/*
 * Finds the test target paths for the Cargo package that encloses the terminal's current
 * directory. getTestTargetsPaths walks up to the nearest Cargo.toml. It keeps the project's Rust
 * files that have a crate root and lie under that package's `src` or `tests` directory, then
 * concatenates each file's paths. Each file's paths are memoized on its PSI file and rebuilt when
 * the file's Rust structure or PSI modification tracker changes.
 */
package com.jetbrains.rust.terminal

import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.search.FileTypeIndex
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.util.CachedValue
import com.intellij.psi.util.CachedValueProvider
import com.intellij.psi.util.CachedValuesManager
import com.intellij.terminal.completion.spec.ShellRuntimeContext
import org.jetbrains.plugins.terminal.block.completion.spec.project
import org.ixbetec.cargo.project.autolink.UnlinkedProjectsUtils
import org.ixbetec.lang.RsFileType
import org.ixbetec.lang.core.psi.RsFile
import org.ixbetec.lang.core.psi.getRustStructureOrAnyPsiModificationTracker
import org.ixbetec.openapiext.pathAsPath
import org.ixbetec.openapiext.toPsiFile

/**
 * Caches search paths for test targets
 */
internal object TestTargetsCache {

    private val TEST_TARGETS_PATHS_CACHE: Key<CachedValue<TestTargetsPathsFileCache>> =
        Key.create("com.jetbrains.rust.terminal.TestTargetsCache")

    fun getTestTargetsPaths(context: ShellRuntimeContext): List<TestTargetData> {
        // If any lookup fails here (an unknown directory, no Cargo.toml, or no parent), the method
        // returns an empty list rather than an error.
        val workingDir = LocalFileSystem.getInstance().findFileByPath(context.currentDirectory) ?: return emptyList()
        val cargoTomlFile = UnlinkedProjectsUtils.findCargoTomlInParents(context.project, workingDir) ?: return emptyList()
        val cargoRootDir = cargoTomlFile.parent ?: return emptyList()
        val testDirs = listOfNotNull(
            cargoRootDir.findChild("src")?.toNioPath(),
            cargoRootDir.findChild("tests")?.toNioPath(),
        )
        val rustFiles = FileTypeIndex.getFiles(RsFileType, GlobalSearchScope.projectScope(context.project)).filter { file ->
            val rsFile = file.toPsiFile(context.project) as? RsFile
            // Path.startsWith compares whole path components, so a sibling directory such as
            // `src2` is not matched by `src`.
            rsFile?.crateRoot != null && testDirs.any { file.pathAsPath.startsWith(it) }
        }
        return rustFiles.flatMap { val rsFile = it.toPsiFile(context.project) as? RsFile ?: return@flatMap emptyList()
            cache(rsFile).paths
        }
    }

    private fun cache(rsFile: RsFile): TestTargetsPathsFileCache =
        CachedValuesManager.getCachedValue(rsFile, TEST_TARGETS_PATHS_CACHE) {
            val cache = TestTargetsPathsFileCache.new(rsFile)
            CachedValueProvider.Result.create(cache, rsFile.getRustStructureOrAnyPsiModificationTracker())
        }
}
