/*
 * Named trait node whose bounds are its first direct RsTypeParamBounds child, or null.
 */
package org.ixbetec.lang.core.psi

import com.intellij.psi.tree.IElementType
import org.ixbetec.lang.core.psi.ext.RsNamedElement
import org.ixbetec.lang.core.psi.ext.RsTraitOrImpl

class RsTraitItem(type: IElementType) : RsElementImpl(type), RsTraitOrImpl, RsNamedElement {
    val typeParamBounds: RsTypeParamBounds? get() = child()
}
