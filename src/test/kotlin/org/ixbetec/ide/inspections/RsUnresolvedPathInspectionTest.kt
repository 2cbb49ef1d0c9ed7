/*
 * Runs the unresolved-path and unresolved-method inspections over small Rust snippets and checks
 * which names they report. The helper parses the text into a file, hands every PSI element to the
 * inspection's visitor, and gives back the text of each reported element in the order reported.
 */
package org.ixbetec.ide.inspections

import com.intellij.codeInspection.ProblemsHolder
import com.intellij.openapi.project.Project
import com.intellij.psi.SyntaxTraverser
import org.ixbetec.lang.core.psi.RsPsiFactory
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class RsUnresolvedPathInspectionTest {
    private fun unresolved(inspection: RsLocalInspectionTool, text: String): List<String> {
        val file = RsPsiFactory(Project(null, "test")).createPsiFile(text)
        val holder = ProblemsHolder(file, false)
        val visitor = inspection.buildVisitor(holder, false)
        SyntaxTraverser.psiTraverser(file).forEach { it.accept(visitor) }
        return holder.results.map { it.startElement.text }
    }

    @Test
    fun `bindings before the path, items, imports and the prelude resolve`() {
        val text = "use a::{b as c, d::E};\nmod m;\nconst K: u8 = 1;\n" +
            "fn f(p: u8) { late; let late = p + K; c(E, m::x, Some(late), g, std::mem::drop(q)); }\nfn g() {}"
        // The first late is reported because its let comes after it, while the late inside Some
        // follows the let and resolves; q is bound nowhere; the import, module, const, parameter,
        // prelude, a later fn and a std path cover the rest.
        assertEquals(listOf("late", "q"), unresolved(RsUnresolvedPathInspection(), text))
    }

    @Test
    fun `methods of the file's impls and traits and common methods resolve`() {
        val text = "trait T { fn t(&self); }\nimpl S { fn s(&self) {} }\nfn f(x: S) { x.t(); x.s(); x.clone(); x.nope(); }"
        // nope is the only call that matches no method of the file's trait or impl and no common
        // method such as clone.
        assertEquals(listOf("nope"), unresolved(RsUnresolvedMethodInspection(), text))
    }
}
