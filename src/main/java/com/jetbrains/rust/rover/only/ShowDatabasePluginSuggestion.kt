/*
 * Suggests the database plugin to the user through an informational balloon shown in the given
 * project.
 */
package com.jetbrains.rust.rover.only

import com.intellij.notification.NotificationType
import com.intellij.openapi.project.Project
import org.ixbetec.RsBundle
import org.ixbetec.ide.notifications.showBalloon

/**
 * The title and text are looked up in RsBundle by message key on each call.
 */
internal fun showDatabasePluginSuggestion(project: Project) {
    project.showBalloon(
        "org.ixbetec.database.plugin.suggestion",
        RsBundle.message("notification.database.plugin.suggestion.title"),
        RsBundle.message("notification.database.plugin.suggestion.text"),
        NotificationType.INFORMATION,
        PurchaseDbPluginAction(),
    )
}
