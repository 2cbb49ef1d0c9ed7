package org.ixbetec.cargo.toolchain.tools

/** The Cargo calls of a sources fetch, each reported to its own listener. */
enum class CargoCallType {
    METADATA,
    BUILD_SCRIPT_CHECK,
}
