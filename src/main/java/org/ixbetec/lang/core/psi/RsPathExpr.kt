/*
 * Expression holding a path; path throws when no RsPath child exists.
 */
package org.ixbetec.lang.core.psi

import com.intellij.psi.tree.IElementType

class RsPathExpr(type: IElementType) : RsExpr(type) {
    val path: RsPath get() = child()!!
}
