/*
 * Shorthand accessors for an element's type and text offsets, plus a boolean user-data flag on
 * files.
 */
package org.ixbetec.lang.core.psi.ext

import com.intellij.openapi.util.Key
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.tree.IElementType

val PsiElement.elementType: IElementType get() = node.elementType
val PsiElement.startOffset: Int get() = textRange.startOffset
val PsiElement.endOffset: Int get() = textRange.endOffset

/**
 * File-private key, so only setFullLineCompletionCopy here writes the flag under it.
 */
private val FULL_LINE_COMPLETION_COPY = Key.create<Boolean>("FULL_LINE_COMPLETION_COPY")

fun PsiFile.setFullLineCompletionCopy(value: Boolean) = putUserData(FULL_LINE_COMPLETION_COPY, value)
