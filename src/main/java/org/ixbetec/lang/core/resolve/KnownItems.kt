package org.ixbetec.lang.core.resolve

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import org.ixbetec.cargo.project.workspace.CargoWorkspaceData
import org.ixbetec.lang.core.psi.RsFile
import org.ixbetec.lang.core.psi.RsFunction
import org.ixbetec.lang.core.psi.RsMacro
import org.ixbetec.lang.core.psi.RsUseItem
import org.ixbetec.lang.core.psi.RsUseSpeck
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
     * crate, to the `#[macro_export]` macros of that name. A `pub use` of that name in the module reached is
     * followed into the same crate or into a dependency of it; glob imports are not. [isStd] names a crate of
     * the standard library, which the Cargo model does not hold: nothing is found then.
     */
    fun findItemRaw(path: String, isStd: Boolean): List<RsNamedElement> {
        if (isStd) return emptyList()
        val segments = path.split("::")
        return findIn(dependency(pkg, segments.first()) ?: return emptyList(), segments.drop(1), false)
    }

    private fun dependency(from: CargoWorkspaceData.Package, name: String): CargoWorkspaceData.Package? {
        val id = from.dependencies.find { it.name == name }?.id ?: return null
        return workspace.packages.find { it.id == id }
    }

    /** The items at [path] in the library of [crate]; [inside] when looked up from that crate, so private modules count. */
    private fun findIn(crate: CargoWorkspaceData.Package, path: List<String>, inside: Boolean): List<RsNamedElement> {
        val lib = crate.targets.find { it.kind.endsWith("lib") || it.kind == "proc-macro" }
        val root = lib?.let { LocalFileSystem.getInstance().findFileByPath(it.crateRootPath)?.toPsiFile(project) } as? RsFile
            ?: return emptyList()
        val modules = crateModules(root)
        val modulePath = path.dropLast(1)
        val name = path.last()
        val items = modules.find { (inside || it.isPublic) && it.path == modulePath }?.mod?.itemsAndMacros.orEmpty()
        val functions = items.filter { it is RsFunction && it.isPublic && it.name == name }
        val macros = if (modulePath.isNotEmpty()) emptyList() else modules.flatMap { it.mod.itemsAndMacros }
            .filter { it is RsMacro && it.name == name && it.hasOuterAttr("macro_export") }
        val reexported = items.filterIsInstance<RsUseItem>().filter { it.isPublic }.flatMap { imports(it.useSpeck, emptyList()) }
            .filter { it.first == name }.flatMap { (_, target) ->
                val first = target.first()
                val supers = target.takeWhile { it == "super" }.size
                val inCrate = when {
                    first == "crate" -> target.drop(1)
                    first == "self" -> modulePath + target.drop(1)
                    supers > 0 -> modulePath.dropLast(supers) + target.drop(supers)
                    modules.any { it.path == modulePath + first } -> modulePath + target
                    else -> null
                }
                if (inCrate != null) findIn(crate, inCrate, true)
                else dependency(crate, first)?.let { findIn(it, target.drop(1), false) }.orEmpty()
            }
        return (functions + macros).map { it as RsNamedElement } + reexported
    }

    /** The names that [speck] imports, each with the path it names; [prefix] is the path of its enclosing groups. */
    private fun imports(speck: RsUseSpeck?, prefix: List<String>): List<Pair<String, List<String>>> {
        if (speck == null || speck.isStarImport) return emptyList()
        val path = prefix + speck.path?.text?.split("::")?.map { it.trim() }.orEmpty()
        speck.useGroup?.let { group -> return group.useSpeckList.flatMap { imports(it, path) } }
        return listOf((speck.alias?.text ?: path.last()) to path)
    }
}
