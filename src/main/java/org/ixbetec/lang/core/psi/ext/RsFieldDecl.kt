/*
 * Gives a field declaration the first type-reference child it holds, or null.
 */
package org.ixbetec.lang.core.psi.ext

import com.intellij.psi.util.PsiTreeUtil
import org.ixbetec.lang.core.psi.RsTypeReference

interface RsFieldDecl : RsElement {
    val typeReference: RsTypeReference? get() = PsiTreeUtil.getChildOfType(this, RsTypeReference::class.java)
}
