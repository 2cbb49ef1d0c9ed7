package org.ixbetec.lang.core.psi.ext

/** An element whose body is type-checked on its own: a function or a constant. */
interface RsInferenceContextOwner : RsElement
