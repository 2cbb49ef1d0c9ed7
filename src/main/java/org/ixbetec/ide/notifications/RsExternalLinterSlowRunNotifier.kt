package org.ixbetec.ide.notifications

import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry

/** Warns once a project when a run of the external linter took longer than the registry allows. */
@Service(Service.Level.PROJECT)
class RsExternalLinterSlowRunNotifier(private val project: Project) {
    private var warned = false

    /** [duration] of a run, in ms. */
    fun reportDuration(duration: Long) {
        if (warned || duration <= Registry.intValue("org.ixbetec.external.linter.slow.run.threshold.ms")) return
        warned = true
        Notification(
            "Rust External Linter", "The external linter is slow",
            "Its last run took $duration ms; the highlights of the open files wait for each run.", NotificationType.WARNING
        ).notify(project)
    }
}
