// J17: the database plug-in suggestion (J16 runs through openProject).
package example

import com.intellij.notification.Notification
import com.intellij.openapi.actionSystem.AnActionEvent
import com.jetbrains.rust.rover.only.*

fun dbSuggestion(dir: String) {
    val project = openProject(dir)
    val has = hasDataSources(project)
    println("data sources: $has")
    if (!has) return
    showDatabasePluginSuggestion(project)
    Notification.shown.last().actions.forEach {
        println("running action: $it")
        it.actionPerformed(AnActionEvent(project))
    }
}
