// Stand-in for the terminal plug-in's completion API: a suggestion, and the context a generator runs in.
package com.intellij.terminal.completion.spec

import com.intellij.openapi.util.UserDataHolder
import javax.swing.Icon

interface ShellCompletionSuggestion {
    val name: String
    val icon: Icon?
    val description: String?
}

interface ShellRuntimeContext : UserDataHolder {
    val currentDirectory: String
    val typedPrefix: String
}
