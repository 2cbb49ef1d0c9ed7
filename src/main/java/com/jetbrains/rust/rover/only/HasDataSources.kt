package com.jetbrains.rust.rover.only

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.project.Project
import org.ixbetec.stdext.toPath
import kotlin.io.path.exists

// Data sources may be configured globally in the IDE options or in the project's .idea directory
internal fun hasDataSources(project: Project): Boolean {
    val ideaOptions = dataSources(PathManager.getOptionsPath().toPath())
    // Global data sources skip the project check.
    if (ideaOptions.exists()) return true
    // With a null basePath, only the global options can count.
    val dotIdea = project.basePath?.toPath()?.resolve(".idea")?.let { dataSources(it) }
    return dotIdea?.exists() == true
}
