package org.ixbetec.ide.inspections

/**
 * The unresolved-method check of the experimental name resolution.
 */
class RsExperimentalUnresolvedMethodInspection : RsUnresolvedMethodInspection()
