// Stand-in for the host's EelDescriptor: the machine a path lives on (only the local one here).
package com.intellij.platform.eel

interface EelDescriptor

object LocalEelDescriptor : EelDescriptor
