/*
 * Expression node built for RET_EXPR, adding nothing to RsExpr.
 */
package org.ixbetec.lang.core.psi

import com.intellij.psi.tree.IElementType

class RsRetExpr(type: IElementType) : RsExpr(type)
