package org.ixbetec.lang.core.psi.ext

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReference
import org.ixbetec.lang.core.psi.RsBindingReference
import org.ixbetec.lang.core.psi.RsBlock
import org.ixbetec.lang.core.psi.RsElementTypes
import org.ixbetec.lang.core.psi.RsEnumItem
import org.ixbetec.lang.core.psi.RsPath

/**
 * Resolves a path to the local binding it names (see [RsBindingReference]), else to the item it names: the first name among the items of the modules and blocks
 * around the path (of the file after `crate::`), each next name among the items or variants of the
 * one before. `Self::` paths are left unresolved.
 */
class RsPathReference(private val path: RsPath) : PsiReference {
    override fun resolve(): PsiElement? {
        RsBindingReference(path).resolve()?.let { return it }
        var scopes: Sequence<PsiElement> = when (path.firstChild?.elementType) {
            RsElementTypes.CRATE -> sequenceOf(path.containingFile)
            RsElementTypes.CSELF -> return null
            else -> generateSequence(path.parent) { it.parent }.filter { it is RsMod || it is RsBlock }
        }
        var target: PsiElement? = null
        for (name in path.children.filter { it.elementType == RsElementTypes.IDENTIFIER }) {
            target = scopes.firstNotNullOfOrNull { scope -> scope.children.firstOrNull { it is RsNamedElement && it.name == name.text } } ?: return null
            scopes = sequenceOf((target as? RsEnumItem)?.enumBody ?: target)
        }
        return target
    }
}
