package org.ixbetec.lang.core.psi.ext

import org.ixbetec.lang.core.psi.RsElementTypes

/** A file or an inline module. */
interface RsMod : RsElement

/** The items and macro calls written in the module, in order (inner attributes left out). */
val RsMod.itemsAndMacros: List<RsElement>
    get() = children.filterIsInstance<RsElement>().filter { it.elementType != RsElementTypes.INNER_ATTR }
