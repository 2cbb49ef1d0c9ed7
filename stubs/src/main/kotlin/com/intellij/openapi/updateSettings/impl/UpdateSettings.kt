// Stand-in for the host's UpdateSettings: whether What's New is shown after an update (system property ide.whatsnew.show, on by default).
package com.intellij.openapi.updateSettings.impl

import com.intellij.openapi.components.service

class UpdateSettings {
    var isShowWhatsNewEditor: Boolean = System.getProperty("ide.whatsnew.show")?.toBoolean() ?: true

    companion object {
        @JvmStatic
        fun getInstance(): UpdateSettings = service()
    }
}
