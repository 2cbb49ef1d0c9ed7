/*
 * Icons for functions and modules, looked up from the shared icon set on each read.
 */
package org.ixbetec.ide.icons

import com.intellij.rustrover.common.icons.RustroverCommonIcons
import javax.swing.Icon

object RsIcons {
    val FUNCTION: Icon get() = RustroverCommonIcons.Nodes.Function
    val MODULE: Icon get() = RustroverCommonIcons.Nodes.Module
}
