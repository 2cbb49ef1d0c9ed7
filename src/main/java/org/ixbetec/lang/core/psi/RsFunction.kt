/*
 * Named function node and inference-context owner whose return type and parameter list are its
 * first such direct children, or null.
 */
package org.ixbetec.lang.core.psi

import com.intellij.psi.tree.IElementType
import org.ixbetec.lang.core.psi.ext.RsInferenceContextOwner
import org.ixbetec.lang.core.psi.ext.RsNamedElement

class RsFunction(type: IElementType) : RsElementImpl(type), RsNamedElement, RsInferenceContextOwner {
    val retType: RsRetType? get() = child()
    val valueParameterList: RsValueParameterList? get() = child()
}
