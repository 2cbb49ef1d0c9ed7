package org.ixbetec.lang.core.psi

import com.intellij.psi.FileViewProvider
import com.intellij.psi.impl.source.PsiFileImpl
import org.ixbetec.lang.core.parser.RsParserDefinition
import org.ixbetec.lang.core.psi.ext.RsMod

class RsFile(viewProvider: FileViewProvider) : PsiFileImpl(RsParserDefinition.FILE, viewProvider), RsMod
