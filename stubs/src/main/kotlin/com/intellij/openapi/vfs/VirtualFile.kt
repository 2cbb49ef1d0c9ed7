// Stand-in for the host's virtual file system over java.nio.file.Path.
package com.intellij.openapi.vfs

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

class VirtualFile private constructor(private val nioPath: Path) : UserDataHolderBase() {
    val path: String get() = nioPath.toString()
    val name: String get() = nioPath.fileName?.toString() ?: path
    val nameWithoutExtension: String get() = name.substringBeforeLast('.')
    val extension: String? get() = name.substringAfterLast('.', "").ifEmpty { null }
    val isDirectory: Boolean get() = Files.isDirectory(nioPath)
    /**
     * This checks the disk on every call, so a file deleted from outside turns invalid at once;
     * IntelliJ's stays valid until a refresh of its virtual file system.
     */
    val isValid: Boolean get() = Files.exists(nioPath)
    val parent: VirtualFile? get() = nioPath.parent?.let { of(it) }
    val children: Array<VirtualFile>
        get() = if (isDirectory) Files.list(nioPath).use { s -> s.sorted().map { of(it) }.toList().toTypedArray() } else emptyArray()

    fun toNioPath(): Path = nioPath

    fun findChild(name: String): VirtualFile? = findFileByRelativePath(name)

    fun findFileByRelativePath(relativePath: String): VirtualFile? =
        nioPath.resolve(relativePath).normalize().takeIf { Files.exists(it) }?.let { of(it) }

    fun contentsToByteArray(): ByteArray = Files.readAllBytes(nioPath)

    override fun equals(other: Any?): Boolean = other is VirtualFile && other.nioPath == nioPath
    override fun hashCode(): Int = nioPath.hashCode()
    override fun toString(): String = "file://$path"

    companion object {
        private val files = java.util.concurrent.ConcurrentHashMap<Path, VirtualFile>()

        /** One instance a path, so that user data stays with the file. */
        internal fun of(path: Path): VirtualFile = files.computeIfAbsent(path) { VirtualFile(it) }
    }
}

class LocalFileSystem {
    fun findFileByPath(path: String): VirtualFile? = findFileByNioFile(Paths.get(path))

    fun findFileByNioFile(path: Path): VirtualFile? =
        path.toAbsolutePath().normalize().takeIf { Files.exists(it) }?.let { VirtualFile.of(it) }

    /**
     * No refresh happens here, since every lookup already reads the disk directly.
     */
    fun refreshAndFindFileByNioFile(path: Path): VirtualFile? = findFileByNioFile(path)

    fun refreshAndFindFileByPath(path: String): VirtualFile? = findFileByPath(path)

    companion object {
        private val instance = LocalFileSystem()

        @JvmStatic
        fun getInstance(): LocalFileSystem = instance
    }
}

fun VirtualFile?.findPsiFile(project: Project): PsiFile? = this?.let { PsiManager.getInstance(project).findFile(it) }
