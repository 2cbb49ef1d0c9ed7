// Stand-in for the host's PathManager: the options folder, from the system property ide.options.path.
package com.intellij.openapi.application

object PathManager {
    @JvmStatic
    fun getOptionsPath(): String =
        System.getProperty("ide.options.path") ?: "${System.getProperty("user.home")}/.config/ixbetec-ide/options"
}
