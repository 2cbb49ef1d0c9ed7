/*
 * Return type node that RsFunction exposes as retType; no members.
 */
package org.ixbetec.lang.core.psi

import com.intellij.psi.tree.IElementType

class RsRetType(type: IElementType) : RsElementImpl(type)
