package org.ixbetec.lang.core.psi

import com.intellij.psi.tree.IElementType

class RsUseSpeck(type: IElementType) : RsElementImpl(type) {
    val useGroup: RsUseGroup? get() = child()
}
