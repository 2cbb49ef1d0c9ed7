/*
 * Tests the data-sources check: a data-sources file in a project's .idea folder or in the global
 * options folder makes hasDataSources true, and opening such a project shows one informational
 * notification whose single action browses to the plug-in page. Both places come from system
 * properties that the tests set and clear() resets.
 */
package com.jetbrains.rust.rover.only

import com.intellij.ide.BrowserUtil
import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project
import example.openProject
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class HasDataSourcesTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Creates the p folder if absent and makes a project there, so it can be called more than
     * once.
     */
    private fun project(): Project = Project(Files.createDirectories(dir.resolve("p")).toString(), "p")

    /**
     * Creates the folder, then an empty file at the path dataSources gives for it; createFile
     * throws if that file already exists.
     */
    private fun sources(folder: Path) = Files.createFile(dataSources(Files.createDirectories(folder)))

    @AfterEach
    fun clear() {
        System.clearProperty("ide.options.path")
        System.clearProperty(PurchaseDbPluginAction.PAGE_URL_PROPERTY)
    }

    @Test
    fun `a project opened with data sources gets the suggestion, whose action opens the plug-in page`() {
        System.setProperty("ide.options.path", dir.resolve("options").toString())
        System.setProperty(PurchaseDbPluginAction.PAGE_URL_PROPERTY, "https://example.com/db")
        sources(dir.resolve("p/.idea"))
        // Counting before opening lets only the notification shown for this project be checked.
        val before = Notification.shown.size
        val project = openProject(dir.resolve("p").toString())
        val shown = Notification.shown.drop(before).single()
        assertEquals(NotificationType.INFORMATION, shown.type)
        shown.actions.single().actionPerformed(AnActionEvent(project))
        assertEquals("https://example.com/db", BrowserUtil.browsed.last())
    }

    @Test
    fun `global data sources count for any project, and a project without a folder only has those`() {
        System.setProperty("ide.options.path", dir.resolve("options").toString())
        // A project with no folder can only be made true by the options folder.
        val noFolder = Project(null, "default")
        assertFalse(hasDataSources(project()))
        assertFalse(hasDataSources(noFolder))
        sources(dir.resolve("options"))
        assertTrue(hasDataSources(project()))
        assertTrue(hasDataSources(noFolder))
    }
}
