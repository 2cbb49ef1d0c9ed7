/*
 * Moves the child group whose action id is RsProjectViewOtherPopupMenu, along with the element
 * just before it, to the end of the popup's children.
 */
package com.jetbrains.rust.rover.only

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification

class RsProjectViewPopupMenu : DefaultActionGroup(), ActionRemoteBehaviorSpecification.Frontend {
  override fun getChildren(e: AnActionEvent?): Array<AnAction> {
    val array = super.getChildren(e)
    val from = array.indexOfFirst { 
      it is DefaultActionGroup && ActionManager.getInstance().getId(it) == "RsProjectViewOtherPopupMenu" 
    }
    // A missing group (index -1), a group with nothing before it, or a group already last leaves
    // the order unchanged.
    if (from < 1 || from >= array.size - 1) return array
    val separator = array[from - 1]
    val menu = array[from]
    moveByFrom(array, 2, from - 1)
    
    
    // For example, with size 6 and from 2, the pair lands at indices 4 and 5.
    array[array.size - 2] = separator
    array[array.size - 1] = menu
    return array
  }
}
