/*
 * Named enum variant node, adding no members of its own.
 */
package org.ixbetec.lang.core.psi

import com.intellij.psi.tree.IElementType
import org.ixbetec.lang.core.psi.ext.RsNamedElement

class RsEnumVariant(type: IElementType) : RsElementImpl(type), RsNamedElement
