// Stand-in for the host's LicensingFacade: there is no licence server, so getInstance() answers null.
package com.intellij.ui

class LicensingFacade private constructor(val metadata: String?, val isEvaluationLicense: Boolean) {
    companion object {
        @JvmStatic
        fun getInstance(): LicensingFacade? = null
    }
}
