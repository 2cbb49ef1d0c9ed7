package org.ixbetec.lang.core.psi.ext

interface RsMod : RsElement

/** The items and macro calls written in the module, in order. */
val RsMod.itemsAndMacros: List<RsElement> get() = children.filterIsInstance<RsElement>()
