/*
 * Enum node whose body is its first direct RsEnumBody child, or null.
 */
package org.ixbetec.lang.core.psi

import com.intellij.psi.tree.IElementType
import org.ixbetec.lang.core.psi.ext.RsStructOrEnumItemElement

class RsEnumItem(type: IElementType) : RsElementImpl(type), RsStructOrEnumItemElement {
    val enumBody: RsEnumBody? get() = child()
}
