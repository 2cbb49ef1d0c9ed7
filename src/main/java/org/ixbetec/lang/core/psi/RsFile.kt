package org.ixbetec.lang.core.psi

import com.intellij.psi.FileViewProvider
import com.intellij.psi.impl.source.PsiFileImpl
import org.ixbetec.lang.core.parser.RsParserDefinition
import org.ixbetec.lang.core.psi.ext.RsMod

class RsFile(viewProvider: FileViewProvider) : PsiFileImpl(RsParserDefinition.FILE, viewProvider), RsMod {
    /** The root file of the Cargo target whose module tree holds this file, or null. */
    val crateRoot: RsFile? get() = cargoCrateRoots(project).firstOrNull { root -> crateModules(root).any { it.mod == this } }
}
