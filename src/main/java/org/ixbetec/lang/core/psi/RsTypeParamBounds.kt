/*
 * Bounds node that RsTraitItem exposes as typeParamBounds; no members.
 */
package org.ixbetec.lang.core.psi

import com.intellij.psi.tree.IElementType

class RsTypeParamBounds(type: IElementType) : RsElementImpl(type)
