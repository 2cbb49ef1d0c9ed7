package org.ixbetec.cargo.project.autolink

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path

object UnlinkedProjectsUtils {
    /** The nearest Cargo.toml in [dir] or a folder above it, not leaving the project's folder. */
    fun findCargoTomlInParents(project: Project, dir: VirtualFile): VirtualFile? {
        val base = Path.of(project.basePath ?: return null)
        return generateSequence(dir) { it.parent }.takeWhile { it.toNioPath().startsWith(base) }
            .firstNotNullOfOrNull { it.findChild("Cargo.toml") }
    }
}
