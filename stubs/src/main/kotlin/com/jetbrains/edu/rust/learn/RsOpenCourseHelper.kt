// Stand-in for the course plug-in's helper in its "Edu-Rust" content module: records the courses it is asked to open.
package com.jetbrains.edu.rust.learn

import org.ixbetec.cargo.toolchain.RsToolchainBase

object RsOpenCourseHelper {
    val opened: MutableList<Pair<Int, RsToolchainBase>> = java.util.Collections.synchronizedList(mutableListOf())

    suspend fun openCourse(courseId: Int, toolchain: RsToolchainBase, extra: Any?) {
        opened.add(courseId to toolchain)
        println("course $courseId opened with $toolchain")
    }

    fun isAlreadyStartedCourse(courseId: Int): Boolean = opened.any { it.first == courseId }
}
