// J1, J3 and J4: cargo command lines, icons and the project-view popup menu.
package example

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.Separator
import com.intellij.rustrover.common.icons.RustroverCommonIcons
import org.ixbetec.cargo.runconfig.command.CargoParametersHolder
import java.lang.reflect.Modifier
import javax.swing.Icon

fun cargoArgs(args: List<String>) {
    val holder = CargoParametersHolder(args[0])
    val edit = args.drop(1)
    when (edit.firstOrNull()) {
        "set" -> holder.commandParameters.set(edit[1], edit.drop(2))
        "remove" -> holder.commandParameters.remove(edit[1])
    }
    println("command: ${holder.command}")
    println("toolchain: ${holder.toolchain}")
    holder.commandParameters.parameters.filter { it.startsWith("-") }.distinct().forEach {
        println("parameter $it: ${holder.commandParameters.get(it)}")
    }
    println("executable parameters: ${holder.executableParameters.parameters}")
    println("printParameters: ${holder.printParameters()}")
    println("getParameters: ${holder.parameters}")
}

fun icons() {
    fun count(cls: Class<*>) {
        val icons = cls.declaredFields.filter { Modifier.isStatic(it.modifiers) && it.type == Icon::class.java }
        println("${cls.name.substringAfterLast('.')}: ${icons.count { it.get(null) != null }} of ${icons.size} loaded")
        cls.declaredClasses.forEach(::count)
    }
    count(RustroverCommonIcons::class.java)
}

fun popupMenu(items: List<String>) {
    val manager = ActionManager.getInstance()
    val group = manager.getAction("RsProjectViewPopupMenu") as DefaultActionGroup
    group.removeAll()
    for (item in items) {
        group.add(when (item) {
            "-" -> Separator.getInstance()
            "Other" -> manager.getAction("RsProjectViewOtherPopupMenu")!!
            else -> object : AnAction(item) {
                override fun actionPerformed(e: AnActionEvent) {}
            }
        })
    }
    println(group.getChildren(null).joinToString(" ") { manager.getId(it) ?: it.toString() })
}
