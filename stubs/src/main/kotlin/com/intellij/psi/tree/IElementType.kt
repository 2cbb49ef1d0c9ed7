// Stand-in for the host's IElementType and TokenSet.
package com.intellij.psi.tree

import com.intellij.lang.Language

/**
 * Unlike the host, creating a type here registers it in no global index.
 */
open class IElementType(val debugName: String, val language: Language?) {
    override fun toString(): String = debugName
}

class TokenSet private constructor(val types: Set<IElementType>) {
    operator fun contains(type: IElementType?): Boolean = type in types

    companion object {
        @JvmStatic
        fun create(vararg types: IElementType): TokenSet = TokenSet(types.toSet())

        @JvmStatic
        fun orSet(vararg sets: TokenSet): TokenSet = TokenSet(sets.flatMap { it.types }.toSet())
    }
}
