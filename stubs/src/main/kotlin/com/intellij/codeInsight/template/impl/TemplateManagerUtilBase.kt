// Stand-in for the host's live templates: none is ever started here, so no editor has a template state.
package com.intellij.codeInsight.template.impl

import com.intellij.openapi.editor.Editor

object TemplateManagerUtilBase {
    @JvmStatic
    fun getTemplateState(editor: Editor): Any? = null
}
