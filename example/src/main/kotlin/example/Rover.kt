// The database plug-in suggestion, shown by a startup activity (What's New runs through openProject).
package example

import com.intellij.notification.Notification
import com.intellij.openapi.actionSystem.AnActionEvent

fun dbSuggestion(dir: String) {
    val project = openProject(dir)
    val balloon = Notification.shown.lastOrNull() ?: return println("no balloon: no data sources")
    balloon.actions.forEach {
        println("running action: $it")
        it.actionPerformed(AnActionEvent(project))
    }
}
