// The Learn Rust banner on the welcome screen.
package example

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.wm.BannerStartPagePromoter
import javax.swing.*

fun learnBanner(args: List<String>) {
    // showBanner gives null when the banner does not show, and then no button is pressed.
    val buttons = (showBanner() ?: return).components.filterIsInstance<JButton>()
    // "click" presses the first button. "close" presses the last one and shows the banner again,
    // so the output says whether it still shows.
    when (args.firstOrNull()) {
        "click" -> buttons.first().doClick()
        "close" -> buttons.last().doClick().also { showBanner() }
    }
}

/** Shows and prints the welcome screen's banner. */
fun showBanner(): JPanel? {
    // single() throws unless exactly one promoter is registered.
    val promoter = ExtensionPointName<BannerStartPagePromoter>("com.intellij.startPagePromoter").extensionList.single()
    if (!promoter.canCreatePromo(true).also { println("banner shows: $it") }) return null
    // A label without text prints its icon. Every other component is cast to JButton.
    return promoter.getPromotion().also { banner ->
        banner.components.forEach { println(if (it is JLabel) it.text ?: "image ${it.icon}" else "[${(it as JButton).text}]") }
    }
}
