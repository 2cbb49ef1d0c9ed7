package org.ixbetec.lang.core.psi

import com.intellij.psi.tree.IElementType
import org.ixbetec.lang.core.psi.ext.RsNamedElement

class RsMacro(type: IElementType) : RsElementImpl(type), RsNamedElement {
    /** The identifier after `macro_rules!` (itself the first identifier). */
    override val name: String? get() = children.filter { it.node.elementType == RsElementTypes.IDENTIFIER }.getOrNull(1)?.text
}
