package org.ixbetec.lang.core.psi.ext

import com.intellij.psi.util.PsiTreeUtil
import org.ixbetec.lang.core.psi.RsMembers

interface RsTraitOrImpl : RsElement {
    val members: RsMembers? get() = PsiTreeUtil.getChildOfType(this, RsMembers::class.java)
}

/** The members written in the braces; macro calls among them are not expanded. */
val RsMembers.expandedMembers: List<RsElement> get() = children.filterIsInstance<RsElement>()
