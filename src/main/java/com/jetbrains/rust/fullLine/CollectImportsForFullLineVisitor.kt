/*
 * Walks a Rust PSI tree and records every plain `use` declaration as an import element, each
 * paired with the text range it covers. Items carrying outer attributes, or with no use speck, are
 * passed over but still recursed into. Grouped imports are flattened into one element per leaf
 * path. The list fills during the walk and is never cleared, so each file needs a fresh visitor,
 * read through `collected` afterwards.
 */
package com.jetbrains.rust.fullLine

import com.intellij.openapi.util.TextRange

import org.jetbrains.completion.full.line.language.CodeFormatter
import org.ixbetec.lang.core.psi.RsElementTypes
import org.ixbetec.lang.core.psi.RsRecursiveVisitor
import org.ixbetec.lang.core.psi.RsUseItem
import org.ixbetec.lang.core.psi.RsUseSpeck
import org.ixbetec.lang.core.psi.ext.elementType
import org.ixbetec.lang.core.psi.ext.endOffset
import org.ixbetec.lang.core.psi.ext.startOffset

class CollectImportsForFullLineVisitor : RsRecursiveVisitor() {

    /**
     * Returns the live backing list, not a copy, so later visits keep adding to what a caller
     * already holds.
     */
    val collected: MutableList<CodeFormatter.ImportElement>
        get() = importElements

    override fun visitUseItem(o: RsUseItem) {
        // An attributed `use` (for example one under `#[cfg(test)]`) is never recorded, though
        // recursion still continues.
        if (o.outerAttrList.isNotEmpty()) {
            super.visitUseItem(o)
            return
        }

        val speck = o.useSpeck ?: run {
            super.visitUseItem(o)
            return
        }

        // Top-level imports take the whole item range, from `use` through the semicolon.
        val range = o.textRange
        collectUseSpeck(speck, range)

        super.visitUseItem(o)
    }

    private val importElements: MutableList<CodeFormatter.ImportElement> = mutableListOf()

    /**
     * Only specks without a group are added; for `use a::{b::{c, d}, e};` the elements are `c`,
     * `d` and `e`, and the range computed for `b::{c, d}` is dropped.
     */
    private fun collectUseSpeck(speck: RsUseSpeck, range: TextRange) {
        val rsGroup = speck.useGroup
        if (rsGroup == null) {
            importElements.add(CodeFormatter.ImportElement(speck, range))
            return
        }

        for (subSpeck in rsGroup.useSpeckList) {
            // Include the trailing comma in the range of a grouped import
            val comma = subSpeck.nextSibling?.takeIf { it.elementType == RsElementTypes.COMMA }
            // For `{b, c}` the range of `b` covers `b,` while `c` keeps its bare range, since its
            // next sibling is the brace.
            val subSpeckRange = comma?.let { TextRange(subSpeck.startOffset, it.endOffset) }
                ?: subSpeck.textRange

            collectUseSpeck(subSpeck, subSpeckRange)
        }
    }
}
