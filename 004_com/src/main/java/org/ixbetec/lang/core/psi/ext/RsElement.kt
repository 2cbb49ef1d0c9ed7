package org.ixbetec.lang.core.psi.ext

import com.intellij.psi.PsiElement

interface RsElement : PsiElement
