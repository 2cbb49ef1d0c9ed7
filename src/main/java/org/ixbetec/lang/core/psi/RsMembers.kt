/*
 * Node for MEMBERS, exposing only its opening and closing brace tokens, null when missing.
 */
package org.ixbetec.lang.core.psi

import com.intellij.psi.PsiElement
import com.intellij.psi.tree.IElementType
import org.ixbetec.lang.core.psi.RsElementTypes.*

class RsMembers(type: IElementType) : RsElementImpl(type) {
    val lbrace: PsiElement? get() = token(LBRACE)
    val rbrace: PsiElement? get() = token(RBRACE)
}
