package com.jetbrains.rust.rover.only.learn

import com.intellij.ide.plugins.PluginInstaller
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.wm.impl.welcomeScreen.learnIde.jbAcademy.InstallJBAcademyTask

/** Asks the host to install the course plug-in and enable it; a failure is only logged, so no course opens. */
fun installJbaAcademyPlugin() {
    val id = InstallJBAcademyTask.JB_ACADEMY_PLUGIN_ID
    if (!PluginInstaller.installAndEnable(id)) {
        Logger.getInstance("com.jetbrains.rust.rover.only.learn.InstallJbaAcademyPlugin").warn("Could not install $id")
    }
}
