// Stand-in for the host's ExternalProductResourceUrls: product web addresses, from system properties.
package com.intellij.platform.ide.customization

import com.intellij.openapi.components.service
import java.net.URI
import java.net.URL

class ExternalProductResourceUrls {
    /** From the system property `ide.whatsnew.url`; null when unset. */
    val whatIsNewPageUrl: URL? get() = System.getProperty("ide.whatsnew.url")?.let { URI(it).toURL() }

    companion object {
        @JvmStatic
        fun getInstance(): ExternalProductResourceUrls = service()
    }
}
