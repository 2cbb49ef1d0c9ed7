/*
 * Checks the one full-line kit registered under the inline-completion language extension point:
 * the imports its formatter reports, the context it formats without them, and the filter model
 * provider chosen for each setting.
 */
package com.jetbrains.rust.fullLine

import com.intellij.ml.inline.completion.impl.relevance.FilterModelService
import com.intellij.ml.inline.completion.impl.relevance.FilterModelState
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import org.ixbetec.lang.core.psi.RsPsiFactory
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class RsFullLineSupporterTest {
    private val kit = ExtensionPointName<RsFullLineSupporter>("com.intellij.ml.inline.completion.languageKit").extensionList.single()

    @Test
    fun `imports, the context without them and the filter model`() {
        // The cfg-gated use is not reported, and leaves of a use group are reported one by one, a
        // leaf's trailing comma inside the range but not in the element.
        val text = "use std::io;\n#[cfg(test)]\nuse a::b;\nuse x::{y::{c, d}, e as f};\nfn main() {}\n"
        val file = RsPsiFactory(Project(null, "test")).createPsiFile(text)
        val imports = kit.defaultFormatter.importElements(file)
        assertEquals(listOf("use std::io;", "c,", "d", "e as f"), imports.map { it.range.substring(text) })
        assertEquals(listOf("std::io", "c", "d", "e as f"), imports.map { it.element.text })
        // Each reported range is cut out: the first line goes whole, and "{ }" and ", }" are left
        // where c, d and e as f stood.
        assertEquals("#[cfg(test)]\nuse a::b;\nuse x::{y::{ }, };\nfn main() {}", kit.defaultFormatter.format(file, text.length))
        assertEquals("RsFilterModelProviderV2", (kit.filterModelService as FilterModelService).modelProvider.javaClass.simpleName)
        assertEquals(RsFilterModelProvider::class, RsInlineFilterModelService(FilterModelState.UseVersion1).modelProvider::class)
    }
}
