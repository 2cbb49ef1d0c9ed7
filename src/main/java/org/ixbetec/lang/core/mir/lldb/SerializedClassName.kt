package org.ixbetec.lang.core.mir.lldb

/**
 * The name a variant is keyed by in JSON instead of its class name.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class SerializedClassName(val value: String)
