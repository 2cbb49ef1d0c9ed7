/*
 * Node for OUTER_ATTR; hasOuterAttr matches these by element type and text.
 */
package org.ixbetec.lang.core.psi

import com.intellij.psi.tree.IElementType

class RsOuterAttr(type: IElementType) : RsElementImpl(type)
