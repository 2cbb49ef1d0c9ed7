package org.ixbetec.lang.core.resolve

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import org.ixbetec.cargo.project.workspace.CargoWorkspaceData
import org.ixbetec.lang.core.psi.RsFile
import org.ixbetec.lang.core.psi.RsFunction
import org.ixbetec.lang.core.psi.RsMacro
import org.ixbetec.lang.core.psi.crateModules
import org.ixbetec.lang.core.psi.ext.RsNamedElement
import org.ixbetec.lang.core.psi.ext.itemsAndMacros
import org.ixbetec.lang.core.psi.hasOuterAttr
import org.ixbetec.lang.core.psi.isPublic
import org.ixbetec.openapiext.toPsiFile

/** Items of the crates that the package [pkg] of [workspace] depends on, looked up by path. */
class KnownItems(private val project: Project, private val workspace: CargoWorkspaceData, private val pkg: CargoWorkspaceData.Package) {
    /**
     * The items that [path] names: its first segment is a dependency of the package, the rest a walk through
     * that crate's public modules to its public functions of the last segment's name, and, right under the
     * crate, to the `#[macro_export]` macros of that name. [isStd] names a crate of the standard library,
     * which the Cargo model does not hold: nothing is found then.
     */
    fun findItemRaw(path: String, isStd: Boolean): List<RsNamedElement> {
        if (isStd) return emptyList()
        val segments = path.split("::")
        val id = pkg.dependencies.find { it.name == segments.first() }?.id ?: return emptyList()
        val lib = workspace.packages.find { it.id == id }?.targets?.find { it.kind.endsWith("lib") || it.kind == "proc-macro" }
        val root = lib?.let { LocalFileSystem.getInstance().findFileByPath(it.crateRootPath)?.toPsiFile(project) } as? RsFile
            ?: return emptyList()
        val modules = crateModules(root)
        val modulePath = segments.subList(1, segments.size - 1)
        val name = segments.last()
        val functions = modules.find { it.isPublic && it.path == modulePath }?.mod?.itemsAndMacros.orEmpty()
            .filter { it is RsFunction && it.isPublic && it.name == name }
        val macros = if (modulePath.isNotEmpty()) emptyList() else modules.flatMap { it.mod.itemsAndMacros }
            .filter { it is RsMacro && it.name == name && it.hasOuterAttr("macro_export") }
        return (functions + macros).map { it as RsNamedElement }
    }
}
