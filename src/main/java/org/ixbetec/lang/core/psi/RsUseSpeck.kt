/*
 * Node for one use tree: a path, a braced group, a `*` glob or an alias. Each is looked up among
 * direct children, so an identifier inside the path is not taken as the alias.
 */
package org.ixbetec.lang.core.psi

import com.intellij.psi.PsiElement
import com.intellij.psi.tree.IElementType
import org.ixbetec.lang.core.psi.RsElementTypes.*

class RsUseSpeck(type: IElementType) : RsElementImpl(type) {
    val useGroup: RsUseGroup? get() = child()
    val path: RsPath? get() = child()
    val isStarImport: Boolean get() = token(MUL) != null

    /** The name after `as`: an identifier or `_`. */
    val alias: PsiElement? get() = token(IDENTIFIER) ?: token(UNDERSCORE)
}
