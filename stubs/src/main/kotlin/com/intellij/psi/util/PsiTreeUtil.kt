// Stand-in for the host's PsiTreeUtil, PsiUtilCore and the tree walks prevLeafs, parentsOfType and isAncestor.
package com.intellij.psi.util

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

object PsiTreeUtil {
    @JvmStatic
    fun <T : PsiElement> getParentOfType(element: PsiElement?, aClass: Class<T>, strict: Boolean = true): T? =
        generateSequence(if (strict) element?.parent else element) { if (it is PsiFile) null else it.parent }
            .firstOrNull { aClass.isInstance(it) }?.let(aClass::cast)

    @JvmStatic
    fun <T : PsiElement> getChildOfType(element: PsiElement?, aClass: Class<T>): T? =
        element?.children?.firstOrNull { aClass.isInstance(it) }?.let(aClass::cast)

    @JvmStatic
    fun <T : PsiElement> getChildrenOfTypeAsList(element: PsiElement?, aClass: Class<T>): List<T> =
        element?.children.orEmpty().filter { aClass.isInstance(it) }.map(aClass::cast)

    /**
     * Climbs past files, where the host stops unless the ancestor is a file or directory.
     */
    @JvmStatic
    fun isAncestor(ancestor: PsiElement?, element: PsiElement, strict: Boolean): Boolean =
        generateSequence(if (strict) element.parent else element) { it.parent }.any { it === ancestor }

    @JvmStatic
    fun prevLeaf(element: PsiElement): PsiElement? {
        var prev = element.prevSibling ?: return element.parent?.let(::prevLeaf)
        while (true) prev = prev.lastChild ?: return prev
    }
}

object PsiUtilCore {
    /**
     * Falls straight back to the file; the host's PsiUtilCore first retries at offset - 1.
     */
    @JvmStatic
    fun getElementAtOffset(file: PsiFile, offset: Int): PsiElement = file.findElementAt(offset) ?: file
}

val PsiElement.prevLeafs: Sequence<PsiElement> get() = generateSequence(PsiTreeUtil.prevLeaf(this), PsiTreeUtil::prevLeaf)

inline fun <reified T : PsiElement> PsiElement.parentsOfType(withSelf: Boolean = true): Sequence<T> =
    generateSequence(if (withSelf) this else parent) { it.parent }.filterIsInstance<T>()

fun PsiElement.isAncestor(element: PsiElement, strict: Boolean = false): Boolean = PsiTreeUtil.isAncestor(this, element, strict)
