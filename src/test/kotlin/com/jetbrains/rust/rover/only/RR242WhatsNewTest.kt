/*
 * Tests when opening a project opens the what's-new page: only with an address set and the editor
 * setting on, and then once per application.
 */
package com.jetbrains.rust.rover.only

import com.intellij.ide.actions.WhatsNewAction
import com.intellij.openapi.updateSettings.impl.UpdateSettings
import example.openProject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class RR242WhatsNewTest {
    @Test
    fun `opens the page once per application, and a missing address or the setting off does not use that up`(@TempDir dir: Path) {
        val url = "https://example.com/whatsnew"
        // This first open has no address yet and must not use up the one showing.
        openProject(dir.toString())
        System.setProperty("ide.whatsnew.url", url)
        try {
            UpdateSettings.getInstance().isShowWhatsNewEditor = false
            openProject(dir.toString())
            assertEquals(emptyList<String>(), WhatsNewAction.opened)
            UpdateSettings.getInstance().isShowWhatsNewEditor = true
            openProject(dir.toString())
            // This second open with everything set adds nothing, so the page was opened once.
            openProject(dir.toString())
            assertEquals(listOf(url), WhatsNewAction.opened)
        } finally {
            System.clearProperty("ide.whatsnew.url")
        }
    }
}
