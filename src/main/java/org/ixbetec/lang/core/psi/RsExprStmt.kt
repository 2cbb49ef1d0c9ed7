/*
 * Statement wrapping an expression, its first direct RsExpr child or null.
 */
package org.ixbetec.lang.core.psi

import com.intellij.psi.tree.IElementType

class RsExprStmt(type: IElementType) : RsElementImpl(type) {
    val expr: RsExpr? get() = child()
}
