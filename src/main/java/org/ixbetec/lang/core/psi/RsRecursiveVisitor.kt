/*
 * Visitor that descends into all children; use items reach visitUseItem, which by default keeps
 * descending.
 */
package org.ixbetec.lang.core.psi

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor

open class RsRecursiveVisitor : PsiElementVisitor() {
    override fun visitElement(element: PsiElement) = element.acceptChildren(this)

    open fun visitUseItem(o: RsUseItem) = visitElement(o)
}
