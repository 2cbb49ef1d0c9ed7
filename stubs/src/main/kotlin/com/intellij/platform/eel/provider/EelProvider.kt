// Stand-in for the host's getEelDescriptor: every path is local here.
package com.intellij.platform.eel.provider

import com.intellij.platform.eel.EelDescriptor
import com.intellij.platform.eel.LocalEelDescriptor
import java.nio.file.Path

fun Path.getEelDescriptor(): EelDescriptor = LocalEelDescriptor
