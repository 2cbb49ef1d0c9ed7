/*
 * Element type for composite nodes that stores the factory building each node's PSI object.
 */
package org.ixbetec.lang.core.psi

import com.intellij.psi.tree.IElementType
import org.ixbetec.lang.RsLanguage
import java.util.function.Function

class RsElementType(debugName: String, val factory: Function<IElementType, RsElementImpl>) : IElementType(debugName, RsLanguage)
