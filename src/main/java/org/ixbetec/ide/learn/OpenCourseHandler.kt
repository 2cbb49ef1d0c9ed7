package org.ixbetec.ide.learn

import com.intellij.openapi.extensions.ExtensionPointName
import org.ixbetec.cargo.toolchain.RsToolchainBase

/** Opens the course plug-in's courses; another plug-in (the course plug-in) registers the implementations. */
interface OpenCourseHandler {
    fun openCourse(courseId: Int, toolchain: RsToolchainBase)

    fun isAlreadyStartedCourse(courseId: Int): Boolean

    companion object {
        val EP: ExtensionPointName<OpenCourseHandler> = ExtensionPointName("org.ixbetec.rust.openCourseHandler")
    }
}
