/*
 * Both properties return the function's first block child, or null when it has none.
 */
package org.ixbetec.lang.core.psi.ext

import com.intellij.psi.util.PsiTreeUtil
import org.ixbetec.lang.core.psi.RsBlock
import org.ixbetec.lang.core.psi.RsFunction

val RsFunction.block: RsBlock? get() = PsiTreeUtil.getChildOfType(this, RsBlock::class.java)

val RsFunction.body: RsBlock? get() = block
