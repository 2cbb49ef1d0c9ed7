package com.jetbrains.rust.terminal

/** A test function, by its `::`-joined path from the crate root (`tests::parse_int`). */
internal data class TestTargetData(val fullPath: String)
