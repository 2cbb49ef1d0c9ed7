package org.ixbetec.lang.core.psi

import com.intellij.psi.tree.IElementType
import org.ixbetec.lang.core.psi.ext.RsTraitOrImpl

class RsImplItem(type: IElementType) : RsElementImpl(type), RsTraitOrImpl {
    /** The type implemented for: `Foo` in `impl Trait for Foo`. */
    val typeReference: RsTypeReference? get() = child()
    val traitRef: RsTraitRef? get() = child()
}
