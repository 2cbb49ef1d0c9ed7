package org.ixbetec.lang.core.psi

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ModificationTracker
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDocumentManager
import org.ixbetec.cargo.project.model.cargoProjects
import org.ixbetec.lang.core.psi.RsElementTypes.IDENTIFIER
import org.ixbetec.lang.core.psi.RsElementTypes.MOD_DECL_ITEM
import org.ixbetec.lang.core.psi.RsElementTypes.OUTER_ATTR
import org.ixbetec.lang.core.psi.RsElementTypes.VIS
import org.ixbetec.lang.core.psi.ext.RsElement
import org.ixbetec.lang.core.psi.ext.RsMod
import org.ixbetec.lang.core.psi.ext.elementType
import org.ixbetec.lang.core.psi.ext.itemsAndMacros
import org.ixbetec.openapiext.toPsiFile

/**
 * A module of a crate: [mod], a file or an inline `mod`, at [path] from the crate root; [isPublic] when it
 * and every module above it are `pub`.
 */
class RsCrateModule(val mod: RsMod, val path: List<String>, val isPublic: Boolean)

/**
 * The modules of the crate rooted at [root], the root first: inline `mod` items, and `mod name;` resolved to
 * name.rs or name/mod.rs in the folder of the declaring module (the crate root's folder, or else the folder
 * named after the module).
 */
fun crateModules(root: RsFile): List<RsCrateModule> {
    val modules = ArrayList<RsCrateModule>()
    fun walk(mod: RsMod, dir: VirtualFile?, path: List<String>, isPublic: Boolean) {
        modules += RsCrateModule(mod, path, isPublic)
        for (item in mod.itemsAndMacros) {
            val name = item.node.findChildByType(IDENTIFIER)?.text ?: continue
            val child = when {
                item is RsModItem -> item
                item.elementType == MOD_DECL_ITEM ->
                    (dir?.findChild("$name.rs") ?: dir?.findChild(name)?.findChild("mod.rs"))?.toPsiFile(root.project) as? RsFile
                else -> null
            } ?: continue
            walk(child, dir?.findChild(name), path + name, isPublic && item.isPublic)
        }
    }
    walk(root, root.virtualFile?.parent, emptyList(), true)
    return modules
}

/** The root files of the targets of the project's Cargo packages. */
fun cargoCrateRoots(project: Project): List<RsFile> =
    project.cargoProjects.allProjects.flatMap { it.workspace?.packages.orEmpty() }.flatMap { it.targets }
        .mapNotNull { LocalFileSystem.getInstance().findFileByPath(it.crateRootPath)?.toPsiFile(project) as? RsFile }

/** Declared plain `pub` (not `pub(crate)` and the like). */
val RsElement.isPublic: Boolean get() = node.findChildByType(VIS)?.text == "pub"

/** Whether an outer attribute `#[name]` or `#[name(…)]` is on the item. */
fun RsElement.hasOuterAttr(name: String): Boolean = children.any {
    it.elementType == OUTER_ATTR && it.text.removePrefix("#[").removeSuffix("]").substringBefore('(').trim() == name
}

/** Counts the changes of the file's document; the file's tree, and all cached from it, is made again after each. */
fun RsFile.getRustStructureOrAnyPsiModificationTracker(): ModificationTracker =
    ModificationTracker { PsiDocumentManager.getInstance(project).getDocument(this)?.modificationStamp ?: 0 }
