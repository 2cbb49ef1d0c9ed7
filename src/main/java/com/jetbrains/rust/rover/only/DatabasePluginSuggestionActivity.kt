package com.jetbrains.rust.rover.only

import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity

/** Suggests the database plug-in when a project is opened with data sources configured. */
class DatabasePluginSuggestionActivity : ProjectActivity {
    override suspend fun execute(project: Project) {
        if (hasDataSources(project)) showDatabasePluginSuggestion(project)
    }
}
