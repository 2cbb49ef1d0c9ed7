package org.ixbetec.ide.annotator.external

import com.intellij.openapi.application.readAction
import com.intellij.openapi.editor.Document
import com.intellij.psi.PsiFile

/** Runs [action] in a read action once the inspections of [file] (the PSI of [document]) can run. */
suspend fun <T> runReadActionWhenInspectionsReady(document: Document, file: PsiFile, action: () -> T): T =
    readAction(action)
