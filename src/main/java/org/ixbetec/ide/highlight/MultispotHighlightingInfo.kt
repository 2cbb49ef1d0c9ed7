package org.ixbetec.ide.highlight

import com.intellij.codeInsight.daemon.impl.HighlightInfo

/** The secondary spots and the connection of a problem, as found; equal ones need no new drawing. */
data class MultispotHighlightingInfo(
    val originalHighlightInfo: HighlightInfo,
    val errorCode: String?,
    val isFromExternalLinter: Boolean,
    val secondarySpotInfos: List<SecondarySpotInfo>,
    val connectionInfo: ConnectionInfo?,
)
