/*
 * Named constant node and inference-context owner; expr and typeReference are its first direct
 * RsExpr and RsTypeReference children, or null.
 */
package org.ixbetec.lang.core.psi

import com.intellij.psi.tree.IElementType
import org.ixbetec.lang.core.psi.ext.RsInferenceContextOwner
import org.ixbetec.lang.core.psi.ext.RsNamedElement

class RsConstant(type: IElementType) : RsElementImpl(type), RsNamedElement, RsInferenceContextOwner {
    val expr: RsExpr? get() = child()
    val typeReference: RsTypeReference? get() = child()
}
