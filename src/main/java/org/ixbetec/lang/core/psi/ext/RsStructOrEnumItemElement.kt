/*
 * A marker interface that adds nothing to RsNamedElement.
 */
package org.ixbetec.lang.core.psi.ext

interface RsStructOrEnumItemElement : RsNamedElement
