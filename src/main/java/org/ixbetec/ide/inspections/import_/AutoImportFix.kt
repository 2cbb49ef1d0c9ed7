package org.ixbetec.ide.inspections.import_

import com.intellij.codeInspection.LocalQuickFix
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager
import com.intellij.psi.SyntaxTraverser
import org.ixbetec.lang.core.psi.RsFile
import org.ixbetec.lang.core.psi.RsModItem
import org.ixbetec.lang.core.psi.ext.RsNamedElement
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.extension
import kotlin.io.path.invariantSeparatorsPathString

/**
 * Imports one of [candidates], the `crate::` paths of the items that would resolve the reference.
 */
class AutoImportFix(val candidates: List<String>) : LocalQuickFix {
    /** With one candidate there is nothing to choose. */
    val isAutomaticallyApplicable: Boolean get() = candidates.size == 1

    companion object {
        /** The Rust files of the project other than the one of [context] (or of the file it was copied from). */
        fun otherProjectFiles(context: PsiElement): List<RsFile> {
            val base = context.project.basePath ?: return emptyList()
            val own = context.containingFile.originalFile.virtualFile
            val paths = Files.walk(Path.of(base)).use { s -> s.filter { it.extension == "rs" && "target" !in it.map(Path::toString) }.sorted().toList() }
            return paths.mapNotNull { LocalFileSystem.getInstance().findFileByNioFile(it) }.filter { it != own }
                .mapNotNull { PsiManager.getInstance(context.project).findFile(it) as? RsFile }
        }

        /** The module items of the other files that [accept] takes, as paths; a fix when there are any. */
        fun create(context: PsiElement, accept: (RsNamedElement) -> Boolean): AutoImportFix? = otherProjectFiles(context)
            .flatMap { file -> SyntaxTraverser.psiTraverser(file).filterIsInstance<RsNamedElement>().filter { isModuleItem(it) && accept(it) } }
            .map { pathOf(it) }.takeIf { it.isNotEmpty() }?.let(::AutoImportFix)

        private fun isModuleItem(item: PsiElement) = generateSequence(item.parent) { it.parent }.all { it is RsModItem || it is RsFile }

        /** `src/a/b.rs` and `src/a/b/mod.rs` give `crate::a::b`; `lib.rs` and `main.rs` the crate root. */
        private fun pathOf(item: RsNamedElement): String {
            val file = item.containingFile.virtualFile!!.toNioPath()
            val inSrc = generateSequence(file.parent) { it.parent }.firstOrNull { it.fileName?.toString() == "src" }
                ?.relativize(file)?.invariantSeparatorsPathString?.removeSuffix(".rs")?.split('/').orEmpty()
            val modules = inSrc.filterIndexed { i, s -> i < inSrc.size - 1 || s !in setOf("mod", "lib", "main") }
            val inline = generateSequence(item.parent) { it.parent }.filterIsInstance<RsModItem>().map { it.name }.toList().reversed()
            return (listOf("crate") + modules + inline + item.name).joinToString("::")
        }
    }
}
