/*
 * Supplies the Rust inspections and quick-fix filter that the inspection-based auto-import runs on
 * completion suggestions.
 */
package com.jetbrains.rust.inline.completion

import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.codeInspection.LocalQuickFix
import com.intellij.ml.inline.completion.features.autoimport.InspectionBasedImportFixer
import com.intellij.psi.PsiElement
import org.ixbetec.ide.inspections.RsUnresolvedMethodInspection
import org.ixbetec.ide.inspections.RsUnresolvedPathInspection
import org.ixbetec.ide.inspections.import_.AutoImportFix

object RsImportFixer : InspectionBasedImportFixer() {
  /**
   * Keeps only AutoImportFix instances that report themselves as automatically applicable.
   */
  override fun filterApplicableFixes(element: PsiElement, fixes: List<LocalQuickFix>): List<LocalQuickFix> =
    fixes.filterIsInstance<AutoImportFix>().filter(AutoImportFix::isAutomaticallyApplicable)

  /**
   * New inspection instances are created on each call, whatever element is passed, including null.
   */
  override fun getAutoImportInspections(element: PsiElement?): List<LocalInspectionTool> =
    listOf(RsUnresolvedPathInspection(), RsUnresolvedMethodInspection())
}
