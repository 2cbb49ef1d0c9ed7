// Cargo command lines, icons and the project-view popup menu.
package example

import com.intellij.openapi.actionSystem.*
import com.intellij.rustrover.common.icons.RustroverCommonIcons
import org.ixbetec.cargo.runconfig.command.CargoParametersHolder
import java.lang.reflect.Modifier
import javax.swing.Icon

/**
 * Parses args[0] as a Cargo command line, then, when the second word is "set", gives the parameter
 * args[2] the remaining words as its values, or, when it is "remove", drops that parameter. Any
 * other second word, or none, changes nothing.
 */
fun cargoArgs(args: List<String>) {
    val holder = CargoParametersHolder(args[0])
    val parameters = holder.commandParameters
    when (args.getOrNull(1)) {
        "set" -> parameters.set(args[2], args.drop(3))
        "remove" -> parameters.remove(args[2])
    }
    println("command: ${holder.command}\ntoolchain: ${holder.toolchain}")
    // Only tokens that start with a dash are looked up as names, and distinct() keeps a flag that
    // is written twice from being printed twice.
    parameters.parameters.filter { it.startsWith("-") }.distinct().forEach { println("parameter $it: ${parameters.get(it)}") }
    println("executable parameters: ${holder.executableParameters.parameters}")
    println("printParameters: ${holder.printParameters()}\ngetParameters: ${holder.parameters}")
}

/**
 * Counts, for cls and then for each class nested in it, the static Icon fields whose value is not
 * null; get(null) reads a static field without an instance.
 */
fun icons(cls: Class<*> = RustroverCommonIcons::class.java) {
    val icons = cls.declaredFields.filter { Modifier.isStatic(it.modifiers) && it.type == Icon::class.java }
    println("${cls.simpleName}: ${icons.count { it.get(null) != null }} of ${icons.size} loaded")
    cls.declaredClasses.forEach(::icons)
}

/** The children of the project-view popup menu built from [items], in the order the group gives them. */
fun popupMenu(items: List<String>): String {
    val manager = ActionManager.getInstance()
    val group = manager.getAction("RsProjectViewPopupMenu") as DefaultActionGroup
    // Clears the group first, so children added earlier do not stay in the printed list.
    group.removeAll()
    items.forEach {
        // "-" becomes a separator, "Other" the registered submenu, and any other word a new action
        // with that text that does nothing when run.
        group.add(when (it) {
            "-" -> Separator.getInstance()
            "Other" -> manager.getAction("RsProjectViewOtherPopupMenu")!!
            else -> object : AnAction(it) {
                override fun actionPerformed(e: AnActionEvent) {}
            }
        })
    }
    // Children with no registered id are printed through toString().
    return group.getChildren(null).joinToString(" ") { manager.getId(it) ?: it.toString() }
}
