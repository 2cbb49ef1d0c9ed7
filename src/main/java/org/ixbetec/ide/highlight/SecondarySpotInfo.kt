/*
 * Pairs a text range, given as start and end offsets, with a description string.
 */
package org.ixbetec.ide.highlight

data class SecondarySpotInfo(val startOffset: Int, val endOffset: Int, val description: String)
