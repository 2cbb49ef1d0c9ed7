package org.ixbetec.cargo.toolchain.impl

/** `cargo metadata` failed, or its output could not be read. */
class CargoMetadataException(message: String) : Exception(message)
