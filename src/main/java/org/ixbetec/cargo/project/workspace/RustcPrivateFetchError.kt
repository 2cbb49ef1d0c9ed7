/*
 * Reasons the rustc_private fetch stops early without returning workspace data.
 */
package org.ixbetec.cargo.project.workspace

enum class RustcPrivateFetchError {
    RUST_DEV_COMPONENT_NOT_INSTALLED,
    INVALID_RUST_VERSION,
    INVALID_RUST_INFO,
    VENDORING_DEPS_FAILED,
    DEPENDENCIES_DIR_NOT_FOUND_IN_VFS,
}
