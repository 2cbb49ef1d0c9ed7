// Stand-in for the host's welcome-screen banner promoter: builds the banner from the promoter's texts, image and close action.
package com.intellij.openapi.wm

import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel

abstract class BannerStartPagePromoter {
    abstract val headerLabel: String
    abstract val description: String
    abstract val actionLabel: String
    abstract val promoImage: Icon
    open val closeAction: ((JPanel) -> Unit)? = null

    open fun canCreatePromo(isEmptyState: Boolean): Boolean = true

    open fun onBannerShown() {}

    abstract fun runAction()

    /**
     * Plain labels and buttons in a default JPanel, unlike the host's laid-out, styled banner.
     */
    fun getPromotion(): JPanel {
        val panel = JPanel()
        panel.add(JLabel(headerLabel))
        panel.add(JLabel(description))
        panel.add(JLabel(promoImage))
        panel.add(JButton(actionLabel).apply { addActionListener { runAction() } })
        closeAction?.let { close -> panel.add(JButton("Close").apply { addActionListener { close(panel) } }) }
        onBannerShown()
        return panel
    }
}
