/*
 * Field declaration inside TUPLE_FIELDS, unnamed and with no members.
 */
package org.ixbetec.lang.core.psi

import com.intellij.psi.tree.IElementType
import org.ixbetec.lang.core.psi.ext.RsFieldDecl

class RsTupleFieldDecl(type: IElementType) : RsElementImpl(type), RsFieldDecl
