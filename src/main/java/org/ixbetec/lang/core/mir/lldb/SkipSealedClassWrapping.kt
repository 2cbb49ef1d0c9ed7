package org.ixbetec.lang.core.mir.lldb

/**
 * A variant so marked is written as its own fields, without the object keyed by its name around it.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class SkipSealedClassWrapping
