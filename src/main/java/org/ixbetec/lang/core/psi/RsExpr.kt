/*
 * Base of expression nodes, built directly for expression types lacking a subclass.
 */
package org.ixbetec.lang.core.psi

import com.intellij.psi.tree.IElementType

open class RsExpr(type: IElementType) : RsElementImpl(type)
