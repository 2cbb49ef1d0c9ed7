/*
 * Node for TUPLE_FIELDS giving its parenthesis tokens, null when missing, and its tuple field
 * declarations in source order.
 */
package org.ixbetec.lang.core.psi

import com.intellij.psi.PsiElement
import com.intellij.psi.tree.IElementType
import org.ixbetec.lang.core.psi.RsElementTypes.*

class RsTupleFields(type: IElementType) : RsElementImpl(type) {
    val lparen: PsiElement? get() = token(LPAREN)
    val rparen: PsiElement? get() = token(RPAREN)
    val tupleFieldDeclList: List<RsTupleFieldDecl> get() = childList()
}
