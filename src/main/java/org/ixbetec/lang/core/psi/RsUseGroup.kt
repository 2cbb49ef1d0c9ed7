/*
 * Braced group of a use tree, listing its use trees in order.
 */
package org.ixbetec.lang.core.psi

import com.intellij.psi.tree.IElementType

class RsUseGroup(type: IElementType) : RsElementImpl(type) {
    val useSpeckList: List<RsUseSpeck> get() = childList()
}
