/*
 * Block node, skipped by RsBindingReference when it collects a declaration's bindings.
 */
package org.ixbetec.lang.core.psi

import com.intellij.psi.tree.IElementType

class RsBlock(type: IElementType) : RsElementImpl(type)
