package com.jetbrains.rust.rover.only

import fleet.com.intellij.util.BundleHelper
import java.util.ResourceBundle

/** Messages of the parts that only the Rust IDE has. */
object RustRoverOnlyBundle {
    private val bundle: ResourceBundle = ResourceBundle.getBundle("messages.RustRoverOnlyBundle")

    fun message(key: String, vararg params: Any?): String = BundleHelper.message(bundle, key, *params)
}
