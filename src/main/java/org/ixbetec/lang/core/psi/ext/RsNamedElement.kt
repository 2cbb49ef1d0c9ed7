/*
 * The name is the text of the first identifier child, else null.
 */
package org.ixbetec.lang.core.psi.ext

import org.ixbetec.lang.core.psi.RsElementTypes

interface RsNamedElement : RsElement {
    val name: String? get() = node.findChildByType(RsElementTypes.IDENTIFIER)?.text
}
