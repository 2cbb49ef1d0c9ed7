package org.ixbetec.ide.experiments

import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.util.registry.RegistryValue

/** Features under trial. Each is a registry key (declared in plugin.xml with its default), so it can be turned off. */
object RsExperiments {
    val LEARN_RUST_PROMOTION: RegistryValue = Registry.get("org.ixbetec.learn.rust.promotion")
}
