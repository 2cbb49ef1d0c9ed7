package org.ixbetec.lang.core.psi

import com.intellij.psi.PsiReference
import com.intellij.psi.tree.IElementType

class RsPath(type: IElementType) : RsElementImpl(type) {
    override val reference: PsiReference get() = RsPathReference(this)
}
