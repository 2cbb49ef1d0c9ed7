/*
 * A marker interface over RsElement that adds no members.
 */
package org.ixbetec.lang.core.psi.ext

interface RsInferenceContextOwner : RsElement
