/*
 * Struct node exposing its braced and tuple field lists as direct children, each null when absent.
 */
package org.ixbetec.lang.core.psi

import com.intellij.psi.tree.IElementType
import org.ixbetec.lang.core.psi.ext.RsStructOrEnumItemElement

class RsStructItem(type: IElementType) : RsElementImpl(type), RsStructOrEnumItemElement {
    val blockFields: RsBlockFields? get() = child()
    val tupleFields: RsTupleFields? get() = child()
}
