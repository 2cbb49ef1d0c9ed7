/*
 * Open type reference node, read by RsConstant and RsImplItem; no members.
 */
package org.ixbetec.lang.core.psi

import com.intellij.psi.tree.IElementType

open class RsTypeReference(type: IElementType) : RsElementImpl(type)
