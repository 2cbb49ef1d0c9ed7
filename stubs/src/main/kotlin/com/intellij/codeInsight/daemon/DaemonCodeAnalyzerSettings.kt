// Stand-in for the host's DaemonCodeAnalyzerSettings: the delay before the highlighting pass re-runs.
package com.intellij.codeInsight.daemon

object DaemonCodeAnalyzerSettings {
    var autoReparseDelay: Int = 300

    @JvmStatic
    fun getInstance(): DaemonCodeAnalyzerSettings = this
}
