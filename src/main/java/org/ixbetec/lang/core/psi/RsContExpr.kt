/*
 * Expression node built for CONT_EXPR, adding nothing to RsExpr.
 */
package org.ixbetec.lang.core.psi

import com.intellij.psi.tree.IElementType

class RsContExpr(type: IElementType) : RsExpr(type)
