/*
 * Tests the learn-Rust banner: it shows when a toolchain is found, its first button installs the
 * course plug-in and opens the course through the helper with that toolchain, a disabled or
 * incomplete plug-in is installed again, and closing it keeps it hidden through a stored flag.
 */
package com.jetbrains.rust.rover.only.learn

import com.intellij.ide.plugins.PluginMainDescriptor
import com.intellij.ide.plugins.PluginManager
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.wm.impl.welcomeScreen.learnIde.jbAcademy.InstallJBAcademyTask.JB_ACADEMY_PLUGIN_ID
import com.jetbrains.edu.rust.learn.RsOpenCourseHelper
import example.showBanner
import javax.swing.JButton
import javax.swing.JLabel
import org.ixbetec.cargo.toolchain.RsToolchainBase
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test

class RsLearnRustPromoterTest {
    /**
     * Clicks the first button of the banner; fails if no banner is shown.
     */
    private fun click() = showBanner()!!.components.filterIsInstance<JButton>().first().doClick()

    @Test
    fun `without a licence the banner shows, and its button installs the course plug-in and opens the course through its helper`() {
        val toolchain = RsToolchainBase.suggest(null)
        // Skipped, not failed, when no toolchain is found on this machine.
        assumeTrue(toolchain != null)
        val banner = showBanner()!!
        assertEquals("Learn Rust", (banner.getComponent(0) as JLabel).text)
        click()
        // The helper recorded 27805 with the suggested toolchain's location, and afterwards the
        // banner's fourth component reads Continue Learning.
        assertEquals(27805 to toolchain!!.location, RsOpenCourseHelper.opened.last().let { it.first to it.second.location })
        assertEquals("Continue Learning", (showBanner()!!.getComponent(3) as JButton).text)
    }

    @Test
    fun `a disabled course plug-in, or one without the Rust helper, is installed again`() {
        assumeTrue(RsToolchainBase.suggest(null) != null)
        click()
        // The first pass disables the plug-in, the second replaces it with a descriptor given an
        // empty list; either way a click opens the course again and leaves an enabled plug-in
        // whose single content module is Edu-Rust.
        for (broken in listOf({ PluginManagerCore.disabled.add(JB_ACADEMY_PLUGIN_ID) },
            { PluginManagerCore.installed[JB_ACADEMY_PLUGIN_ID] = PluginMainDescriptor(JB_ACADEMY_PLUGIN_ID, emptyList()) })) {
            broken()
            val before = RsOpenCourseHelper.opened.size
            click()
            assertEquals(before + 1, RsOpenCourseHelper.opened.size)
            assertEquals("Edu-Rust", PluginManager.getInstance().findEnabledPlugin(JB_ACADEMY_PLUGIN_ID)!!.contentModules.single().moduleName)
        }
    }

    @Test
    fun `a closed banner hides and does not show again`() {
        val banner = showBanner()!!
        try {
            banner.components.filterIsInstance<JButton>().last().doClick()
            assertFalse(banner.isVisible)
            assertNull(showBanner())
        } finally {
            // Resets the stored close flag so later tests see the banner again.
            PropertiesComponent.getInstance().setValue("RsLearnRustPromoter.CLOSE_BUTTON_CLICKED", false)
        }
    }
}
