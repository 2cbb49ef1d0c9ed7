/*
 * Parses text into an RsFile through PsiFileFactory; the cast throws if the created file isn't an
 * RsFile.
 */
package org.ixbetec.lang.core.psi

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFileFactory
import org.ixbetec.lang.RsFileType

class RsPsiFactory(private val project: Project, private val eventSystemEnabled: Boolean = false) {
    fun createPsiFile(text: CharSequence): RsFile = PsiFileFactory.getInstance(project).createFileFromText(RsFileType, text) as RsFile
}
