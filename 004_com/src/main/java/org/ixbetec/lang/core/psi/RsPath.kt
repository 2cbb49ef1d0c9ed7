package org.ixbetec.lang.core.psi

import com.intellij.psi.tree.IElementType

class RsPath(type: IElementType) : RsElementImpl(type)
