// Stand-in for the host's file type index: the files of a type in a scope, found by walking the project's folder.
package com.intellij.psi.search

import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypeRegistry
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isRegularFile

object FileTypeIndex {
    @JvmStatic
    fun getFiles(fileType: FileType, scope: GlobalSearchScope): Collection<VirtualFile> {
        val root = Path.of(scope.project.basePath ?: return emptyList())
        return Files.walk(root).use { paths ->
            paths.filter { it.isRegularFile() }.sorted().toList().mapNotNull { LocalFileSystem.getInstance().findFileByNioFile(it) }
                .filter { scope.contains(it) && FileTypeRegistry.getInstance().getFileTypeByFile(it) == fileType }
        }
    }
}
