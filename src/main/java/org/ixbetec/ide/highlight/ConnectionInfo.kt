package org.ixbetec.ide.highlight

/** A connection between the offsets [from] and [to], for the error at offset [error]. */
data class ConnectionInfo(val from: Int, val to: Int, val error: Int)
