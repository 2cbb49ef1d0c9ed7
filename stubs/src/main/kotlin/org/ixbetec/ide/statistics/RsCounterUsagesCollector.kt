// Plain stand-in for the plug-in's usage statistics (own code, not rebuilt): the events are only logged.
package org.ixbetec.ide.statistics

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project

object RsCounterUsagesCollector {
    private val LOG = Logger.getInstance(RsCounterUsagesCollector::class.java)

    fun logExternalLinterFalsePositives(project: Project, count: Int) = LOG.info("external linter false positives in ${project.name}: $count")

    fun logMultispotHighlightingShown(errorCode: String?, isFromExternalLinter: Boolean, hasConnection: Boolean) =
        LOG.info("multispot highlighting shown: $errorCode, external linter $isFromExternalLinter, connection $hasConnection")
}
