// Stand-in for the terminal plug-in's command specs: spec, argument and suggestion builders, data generators, the specs extension point.
package org.jetbrains.plugins.terminal.block.completion.spec

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.terminal.completion.spec.ShellCompletionSuggestion
import com.intellij.terminal.completion.spec.ShellRuntimeContext
import javax.swing.Icon

class ShellCommandSpec(vararg names: String, content: ShellCommandSpec.() -> Unit) {
    val names = names.toList()
    val arguments = ArrayList<ShellArgumentSpec>()
    private var children: suspend ShellChildCommands.(ShellRuntimeContext) -> Unit = {}

    init {
        content()
    }

    fun subcommands(generator: suspend ShellChildCommands.(ShellRuntimeContext) -> Unit) {
        children = generator
    }

    fun argument(content: ShellArgumentSpec.() -> Unit) {
        arguments += ShellArgumentSpec().apply(content)
    }

    suspend fun childCommands(context: ShellRuntimeContext): List<ShellCommandSpec> = ShellChildCommands().apply { children(context) }.list
}

class ShellChildCommands {
    val list = ArrayList<ShellCommandSpec>()

    fun subcommand(vararg names: String, content: ShellCommandSpec.() -> Unit) {
        list += ShellCommandSpec(*names, content = content)
    }
}

class ShellArgumentSpec {
    val generators = ArrayList<ShellRuntimeDataGenerator<List<ShellCompletionSuggestion>>>()

    /**
     * The name is ignored in this stub, whereas the terminal plug-in's argument builder keeps it
     * as the name shown for the argument.
     */
    fun displayName(@Suppress("UNUSED_PARAMETER") name: String) {}

    fun suggestions(generator: ShellRuntimeDataGenerator<List<ShellCompletionSuggestion>>) {
        generators += generator
    }

    /**
     * This stub leaves the body empty, so the argument is never marked optional, unlike the
     * terminal plug-in, where this call makes it optional.
     */
    fun optional() {}
}

@Suppress("UNUSED_PARAMETER")
class ShellRuntimeDataGenerator<T>(debugName: String, cacheKey: (ShellRuntimeContext) -> String?, val generate: suspend (ShellRuntimeContext) -> T)

class ShellCompletionSuggestionBuilder(override val name: String) : ShellCompletionSuggestion {
    override var icon: Icon? = null
    override var description: String? = null

    fun icon(icon: Icon) {
        this.icon = icon
    }

    fun description(text: String) {
        description = text
    }
}

fun ShellCompletionSuggestion(name: String, content: ShellCompletionSuggestionBuilder.() -> Unit): ShellCompletionSuggestion =
    ShellCompletionSuggestionBuilder(name).apply(content)

private val PROJECT_KEY = Key.create<Project>("terminal.project")

val ShellRuntimeContext.project: Project get() = getUserData(PROJECT_KEY)!!

class ShellRuntimeContextImpl(override val currentDirectory: String, override val typedPrefix: String, project: Project) :
    UserDataHolderBase(), ShellRuntimeContext {
    init {
        putUserData(PROJECT_KEY, project)
    }
}

interface ShellCommandSpecsProvider {
    fun getCommandSpecs(): List<ShellCommandSpec>

    companion object {
        val EP_NAME = ExtensionPointName<ShellCommandSpecsProvider>("org.jetbrains.plugins.terminal.commandSpecsProvider")
    }
}
