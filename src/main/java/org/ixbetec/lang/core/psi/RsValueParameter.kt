/*
 * Single parameter node, listed by RsValueParameterList; no members.
 */
package org.ixbetec.lang.core.psi

import com.intellij.psi.tree.IElementType

class RsValueParameter(type: IElementType) : RsElementImpl(type)
