// Stand-in for the host's search scopes: a project's scope holds the files under the project's folder.
package com.intellij.psi.search

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

open class SearchScope

class GlobalSearchScope(val project: Project) : SearchScope() {
    fun contains(file: VirtualFile): Boolean = project.basePath?.let { file.path.startsWith("$it/") } ?: false

    companion object {
        @JvmStatic
        fun projectScope(project: Project): GlobalSearchScope = GlobalSearchScope(project)
    }
}
