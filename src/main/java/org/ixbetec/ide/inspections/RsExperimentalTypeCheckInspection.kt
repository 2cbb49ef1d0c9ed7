package org.ixbetec.ide.inspections

/**
 * The type check of the experimental engine, whose findings full-line completion only grades as acceptable.
 */
class RsExperimentalTypeCheckInspection : RsTypeCheckInspection()
