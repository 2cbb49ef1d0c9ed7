package org.ixbetec.ide.inspections

/**
 * The unresolved-path check of the experimental name resolution.
 */
class RsExperimentalUnresolvedPathInspection : RsUnresolvedPathInspection()
