/*
 * Opens the product's What's New page in the IDE when a project starts, but only if the page
 * exists and the user allows it.
 */
package com.jetbrains.rust.rover.only

import com.intellij.ide.actions.WhatsNewAction
import com.intellij.ide.util.runOnceForApp
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.updateSettings.impl.UpdateSettings
import com.intellij.platform.ide.customization.ExternalProductResourceUrls
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RR242WhatsNew : ProjectActivity {
    override suspend fun execute(project: Project) {
        // Returns early when the product defines no What's New URL.
        val url = ExternalProductResourceUrls.getInstance().whatIsNewPageUrl ?: return
        // Respects the user's update setting for showing the What's New editor.
        if (!UpdateSettings.getInstance().isShowWhatsNewEditor) return
        // The id marks this run, so later project openings skip the block.
        runOnceForApp("rust.2024.2.1.whatsnew") {
            // Opening the page touches the UI, so it moves to the event dispatch thread.
            withContext(Dispatchers.EDT) {
                WhatsNewAction.openWhatsNewPage(
                    project,
                    url.toExternalForm(),
                    true
                )
            }
        }
    }
}
