/*
 * Parameter list whose bindings name the parameters for RsBindingReference.
 */
package org.ixbetec.lang.core.psi

import com.intellij.psi.tree.IElementType

class RsValueParameterList(type: IElementType) : RsElementImpl(type) {
    val valueParameterList: List<RsValueParameter> get() = childList()
}
