// Stand-in for the host's Notification and NotificationType: a notification shown is printed and kept in Notification.shown.
package com.intellij.notification

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.project.Project

enum class NotificationType { INFORMATION, WARNING, ERROR }

class Notification(val groupId: String, val title: String, val content: String, val type: NotificationType) {
    val actions = mutableListOf<AnAction>()

    fun addAction(action: AnAction): Notification = apply { actions.add(action) }

    /**
     * Prints the notification and adds it to shown, rather than posting it to Notifications.Bus.
     */
    fun notify(project: Project?) {
        println("notification $type [$groupId] in ${project?.name}: $title: $content" +
            actions.joinToString("") { " [$it]" })
        shown.add(this)
    }

    companion object {
        val shown: MutableList<Notification> = java.util.Collections.synchronizedList(mutableListOf())
    }
}
