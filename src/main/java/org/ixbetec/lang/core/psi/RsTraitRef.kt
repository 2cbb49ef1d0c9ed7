/*
 * Trait reference node that RsImplItem exposes as traitRef; no members.
 */
package org.ixbetec.lang.core.psi

import com.intellij.psi.tree.IElementType

class RsTraitRef(type: IElementType) : RsElementImpl(type)
