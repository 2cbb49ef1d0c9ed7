package com.jetbrains.rust.rover.only

import com.intellij.ide.BrowserUtil
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import org.ixbetec.RsBundle

/**
 * The database plug-in suggestion's action: opens the plug-in's page, whose address the system
 * property [PAGE_URL_PROPERTY] gives, in the browser. Nothing is bought here.
 */
class PurchaseDbPluginAction : AnAction(RsBundle.message("notification.database.plugin.suggestion.action")) {
    override fun actionPerformed(e: AnActionEvent) {
        BrowserUtil.browse(System.getProperty(PAGE_URL_PROPERTY) ?: return)
    }

    companion object {
        const val PAGE_URL_PROPERTY: String = "database.plugin.url"
    }
}
