// Stand-in for the ML completion plug-in's InspectionBasedImportFixer: the imports a suggestion needs, from inspections' fixes.
package com.intellij.ml.inline.completion.features.autoimport

import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.codeInspection.LocalQuickFix
import com.intellij.psi.PsiElement

abstract class InspectionBasedImportFixer {
    abstract fun filterApplicableFixes(element: PsiElement, fixes: List<LocalQuickFix>): List<LocalQuickFix>

    abstract fun getAutoImportInspections(element: PsiElement?): List<LocalInspectionTool>
}
