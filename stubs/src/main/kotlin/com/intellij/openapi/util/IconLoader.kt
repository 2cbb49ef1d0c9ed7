// Stand-in for the host's IconLoader: an icon resource loaded through the given class's loader.
package com.intellij.openapi.util

import com.intellij.ui.IconManager
import javax.swing.Icon

object IconLoader {
    @JvmStatic
    fun getIcon(path: String, aClass: Class<*>): Icon =
        IconManager.getInstance().loadRasterizedIcon(path.removePrefix("/"), aClass.classLoader, 0, 0)
}
