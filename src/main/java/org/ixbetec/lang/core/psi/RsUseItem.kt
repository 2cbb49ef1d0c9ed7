/*
 * Node for USE_ITEM exposing its attributes and use tree; accept sends an RsRecursiveVisitor to
 * visitUseItem and any other visitor to visitElement.
 */
package org.ixbetec.lang.core.psi

import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.tree.IElementType

class RsUseItem(type: IElementType) : RsElementImpl(type) {
    val outerAttrList: List<RsOuterAttr> get() = childList()
    val useSpeck: RsUseSpeck? get() = child()

    override fun accept(visitor: PsiElementVisitor) = if (visitor is RsRecursiveVisitor) visitor.visitUseItem(this) else visitor.visitElement(this)
}
