// Stand-in for the host's search scopes: a project's scope holds the files under the project's folder, a local scope the elements under some elements.
package com.intellij.psi.search

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.util.isAncestor

open class SearchScope

class GlobalSearchScope(val project: Project) : SearchScope() {
    fun contains(file: VirtualFile): Boolean = project.basePath?.let { file.path.startsWith("$it/") } ?: false

    companion object {
        @JvmStatic
        fun projectScope(project: Project): GlobalSearchScope = GlobalSearchScope(project)
    }
}

class LocalSearchScope(vararg val scope: PsiElement) : SearchScope()

object PsiSearchScopeUtil {
    @JvmStatic
    fun isInScope(scope: SearchScope, element: PsiElement): Boolean = when (scope) {
        is GlobalSearchScope -> element.containingFile.virtualFile?.let(scope::contains) ?: false
        is LocalSearchScope -> scope.scope.any { it.isAncestor(element) }
        else -> false
    }
}
