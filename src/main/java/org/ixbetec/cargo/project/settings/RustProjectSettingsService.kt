package org.ixbetec.cargo.project.settings

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

/** The Rust settings of a project; [autoUpdateEnabled]: reload the Cargo projects when the toolchain changes. */
@Service(Service.Level.PROJECT)
class RustProjectSettingsService {
    @Volatile
    var autoUpdateEnabled: Boolean = true
}

val Project.rustSettings: RustProjectSettingsService get() = service()
