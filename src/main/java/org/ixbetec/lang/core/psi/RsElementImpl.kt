/*
 * Base class of the language's composite nodes; subclasses build typed accessors from its three
 * helpers, which look only at direct children and never at deeper descendants.
 */
package org.ixbetec.lang.core.psi

import com.intellij.psi.PsiElement
import com.intellij.psi.impl.source.tree.CompositePsiElement
import com.intellij.psi.tree.IElementType
import com.intellij.psi.util.PsiTreeUtil
import org.ixbetec.lang.core.psi.ext.RsElement

open class RsElementImpl(type: IElementType) : CompositePsiElement(type), RsElement {
    protected inline fun <reified T : PsiElement> child(): T? = PsiTreeUtil.getChildOfType(this, T::class.java)

    protected inline fun <reified T : PsiElement> childList(): List<T> = PsiTreeUtil.getChildrenOfTypeAsList(this, T::class.java)

    /**
     * Unlike child(), this matches by element type, so it also finds plain tokens that have no PSI
     * class.
     */
    protected fun token(type: IElementType): PsiElement? = node.findChildByType(type)?.psi
}
