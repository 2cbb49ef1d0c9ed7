// Stand-in for the host's BundleHelper: a bundle's message formatted with MessageFormat.
package fleet.com.intellij.util

import java.text.MessageFormat
import java.util.ResourceBundle

object BundleHelper {
    @JvmStatic
    fun message(bundle: ResourceBundle, key: String, vararg params: Any?): String {
        val pattern = bundle.getString(key)
        return if (params.isEmpty()) pattern else MessageFormat(pattern).format(params)
    }
}
