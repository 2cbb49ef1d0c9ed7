/*
 * Inline module node, both a module and a named element; crateModules walks into it directly, and
 * its braces are direct child tokens.
 */
package org.ixbetec.lang.core.psi

import com.intellij.psi.PsiElement
import com.intellij.psi.tree.IElementType
import org.ixbetec.lang.core.psi.RsElementTypes.*
import org.ixbetec.lang.core.psi.ext.RsMod
import org.ixbetec.lang.core.psi.ext.RsNamedElement

class RsModItem(type: IElementType) : RsElementImpl(type), RsMod, RsNamedElement {
    val lbrace: PsiElement? get() = token(LBRACE)
    val rbrace: PsiElement? get() = token(RBRACE)
}
