/*
 * Expression node built for BREAK_EXPR, adding nothing to RsExpr.
 */
package org.ixbetec.lang.core.psi

import com.intellij.psi.tree.IElementType

class RsBreakExpr(type: IElementType) : RsExpr(type)
