package org.ixbetec.ide.inspections

/**
 * Whether full-line completion may check its suggestions with an inspection without being told to.
 */
enum class AutoApplicabilityForFullLine { AutoApplicable, NotApplicable }
