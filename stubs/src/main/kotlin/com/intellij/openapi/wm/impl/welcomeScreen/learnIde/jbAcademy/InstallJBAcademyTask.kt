// Stand-in for the host's welcome-screen task of the course plug-in: the plug-in's id.
package com.intellij.openapi.wm.impl.welcomeScreen.learnIde.jbAcademy

object InstallJBAcademyTask {
    const val JB_ACADEMY_PLUGIN_ID: String = "com.jetbrains.edu"
}
