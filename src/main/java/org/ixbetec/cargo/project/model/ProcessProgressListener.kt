package org.ixbetec.cargo.project.model

import com.intellij.execution.process.ProcessListener

/** Follows a tool's process and is told of the errors met along the way. */
interface ProcessProgressListener : ProcessListener {
    fun error(title: String, message: String)
}
