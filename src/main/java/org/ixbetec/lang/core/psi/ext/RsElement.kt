package org.ixbetec.lang.core.psi.ext

import com.intellij.psi.PsiElement
import com.intellij.psi.search.LocalSearchScope
import com.intellij.psi.search.SearchScope
import org.ixbetec.lang.core.psi.RsBlock
import org.ixbetec.lang.core.psi.RsElementTypes
import org.ixbetec.lang.core.psi.RsEnumItem
import org.ixbetec.lang.core.psi.RsTraitItem

interface RsElement : PsiElement {
    /**
     * With `pub` the whole project; otherwise the module or block around it. Enum variants and trait
     * members are seen where their enum or trait is.
     */
    override val useScope: SearchScope
        get() {
            if (node.findChildByType(RsElementTypes.VIS) != null) return super.useScope
            parent?.parent?.takeIf { it is RsEnumItem || it is RsTraitItem }?.let { return it.useScope }
            return generateSequence(parent) { it.parent }.firstOrNull { it is RsMod || it is RsBlock }?.let { LocalSearchScope(it) } ?: super.useScope
        }
}
