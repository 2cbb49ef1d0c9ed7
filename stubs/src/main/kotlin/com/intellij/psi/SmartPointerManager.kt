// Stand-in for the host's SmartPointerManager and SmartPsiElementPointer: a pointer gives its element while the tree lives.
package com.intellij.psi

import com.intellij.openapi.project.Project

class SmartPsiElementPointer<E : PsiElement>(private val target: E) {
    val element: E? get() = target.takeIf { it.isValid }
}

class SmartPointerManager {
    fun <E : PsiElement> createSmartPsiElementPointer(element: E): SmartPsiElementPointer<E> = SmartPsiElementPointer(element)

    companion object {
        private val instance = SmartPointerManager()

        @JvmStatic
        fun getInstance(project: Project): SmartPointerManager = instance
    }
}
