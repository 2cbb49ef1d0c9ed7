package org.ixbetec.ide.annotator.external

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiFile

/** A document to highlight in [editor], as it was ([documentStamp]) when its highlighting was asked for. */
data class DocumentToHighlight(val document: Document, val file: PsiFile, val editor: Editor, val documentStamp: Long)
