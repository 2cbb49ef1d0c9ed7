// Stand-in for the host's LocalInspectionToolWrapper: an inspection with its id.
package com.intellij.codeInspection.ex

import com.intellij.codeInspection.LocalInspectionTool

class LocalInspectionToolWrapper(val tool: LocalInspectionTool) {
    val id: String get() = tool.shortName
}
