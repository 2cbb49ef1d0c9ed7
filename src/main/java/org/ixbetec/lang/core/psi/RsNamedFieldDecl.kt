/*
 * Field declaration that is also a named element, adding no members.
 */
package org.ixbetec.lang.core.psi

import com.intellij.psi.tree.IElementType
import org.ixbetec.lang.core.psi.ext.RsFieldDecl
import org.ixbetec.lang.core.psi.ext.RsNamedElement

class RsNamedFieldDecl(type: IElementType) : RsElementImpl(type), RsFieldDecl, RsNamedElement
