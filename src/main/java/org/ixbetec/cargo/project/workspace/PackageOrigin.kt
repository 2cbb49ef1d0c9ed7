package org.ixbetec.cargo.project.workspace

/** Where a package of a workspace comes from. */
enum class PackageOrigin {
    /** A member of the Cargo workspace */
    WORKSPACE,

    /** A dependency of the workspace members */
    DEPENDENCY,

    /** A crate of the compiler's own sources (rustc_private) */
    RUSTC_PRIVATE,
}
