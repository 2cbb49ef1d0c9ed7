// Stand-in for the host debugger's expressions and source positions.
package com.intellij.xdebugger

import com.intellij.openapi.vfs.VirtualFile

class XExpression(val expression: String)

class XSourcePosition(val file: VirtualFile, val offset: Int)
