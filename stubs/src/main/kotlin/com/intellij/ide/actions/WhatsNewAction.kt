// Stand-in for the host's WhatsNewAction: the host would show the page in an editor; here its address is printed and kept.
package com.intellij.ide.actions

import com.intellij.openapi.project.Project

class WhatsNewAction {
    companion object {
        val opened: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

        @JvmStatic
        fun openWhatsNewPage(project: Project, url: String, force: Boolean) {
            opened.add(url)
            println("What's New page opened in ${project.name}: $url" + if (force) " (forced)" else "")
        }
    }
}
