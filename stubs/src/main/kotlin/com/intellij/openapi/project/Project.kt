// Stand-in for the host's Project and ProjectManager: a project is opened on a folder.
package com.intellij.openapi.project

import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.util.Disposer

class Project(val basePath: String?, val name: String) : ComponentManager("projectListeners") {
    override fun toString(): String = "Project($name)"
}

class ProjectManager {
    val defaultProject: Project by lazy { Project(null, "Default") }
    private val projects = mutableListOf<Project>()

    val openProjects: Array<Project> get() = synchronized(projects) { projects.toTypedArray() }

    /** Opens [path] as a project; the host then runs its post-startup activities. */
    fun openProject(path: java.nio.file.Path): Project {
        val project = Project(path.toAbsolutePath().normalize().toString(), path.fileName?.toString() ?: "project")
        synchronized(projects) { projects.add(project) }
        return project
    }

    fun closeProject(project: Project) {
        synchronized(projects) { projects.remove(project) }
        Disposer.dispose(project)
    }

    companion object {
        private val shared by lazy { ProjectManager() }

        @JvmStatic
        fun getInstance(): ProjectManager = shared
    }
}
