/*
 * Path node whose reference is a new RsPathReference on every access.
 */
package org.ixbetec.lang.core.psi

import com.intellij.psi.PsiReference
import com.intellij.psi.tree.IElementType
import org.ixbetec.lang.core.psi.ext.RsPathReference

class RsPath(type: IElementType) : RsElementImpl(type) {
    override val reference: PsiReference get() = RsPathReference(this)
}
