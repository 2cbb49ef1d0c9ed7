// Stand-in for the host's SmartPsiFileRange: a range of a file, given while the file's tree lives.
package com.intellij.psi

import com.intellij.openapi.util.TextRange

class SmartPsiFileRange(private val file: PsiFile, private val textRange: TextRange) {
    val range: TextRange? get() = textRange.takeIf { file.isValid }
}

@Suppress("UnusedReceiverParameter")
fun SmartPointerManager.createSmartPsiFileRangePointer(file: PsiFile, range: TextRange) = SmartPsiFileRange(file, range)
