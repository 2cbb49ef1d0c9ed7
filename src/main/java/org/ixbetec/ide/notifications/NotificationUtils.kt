package org.ixbetec.ide.notifications

import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.project.Project

/** Shows a balloon of [type] in this project, with [action] as its only action. */
fun Project.showBalloon(groupId: String, title: String, content: String, type: NotificationType, action: AnAction) {
    Notification(groupId, title, content, type).addAction(action).notify(this)
}
