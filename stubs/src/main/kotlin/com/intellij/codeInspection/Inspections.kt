// Stand-in for the host's inspections: LocalInspectionTool, ProblemsHolder, ProblemDescriptor, LocalQuickFix, LocalInspectionEP.
package com.intellij.codeInspection

import com.intellij.ide.plugins.PluginXml
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.PsiFile
import org.w3c.dom.Element

abstract class LocalInspectionTool {
    open val shortName: String get() = javaClass.simpleName.removeSuffix("Inspection")

    abstract fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor
}

interface LocalQuickFix

class ProblemDescriptor(val startElement: PsiElement, val endElement: PsiElement, val descriptionTemplate: String, val fixes: List<LocalQuickFix>)

/**
 * The file and isOnTheFly arguments are ignored here; problems are only collected in results, not
 * shown.
 */
class ProblemsHolder(file: PsiFile, isOnTheFly: Boolean) {
    val results = mutableListOf<ProblemDescriptor>()

    fun registerProblem(element: PsiElement, descriptionTemplate: String, vararg fixes: LocalQuickFix) {
        results += ProblemDescriptor(element, element, descriptionTemplate, fixes.toList())
    }
}

class LocalInspectionEP(element: Element) {
    val language: String = element.getAttribute("language")
    val level: String = element.getAttribute("level")
    val enabledByDefault: Boolean = element.getAttribute("enabledByDefault").toBoolean()
    val implementationClass: String = element.getAttribute("implementationClass")

    fun instantiateTool(): LocalInspectionTool = PluginXml.instantiate(implementationClass) as LocalInspectionTool

    companion object {
        @JvmField
        val LOCAL_INSPECTION = ExtensionPointName<LocalInspectionEP>("com.intellij.localInspection")

        init {
            ExtensionPointName.beanFactories[LOCAL_INSPECTION.name] = ::LocalInspectionEP
        }
    }
}
