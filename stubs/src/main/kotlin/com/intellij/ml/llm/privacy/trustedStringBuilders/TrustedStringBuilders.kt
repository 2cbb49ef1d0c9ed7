// Stand-in for the host LLM plug-in's builders of constant PSStrings.
package com.intellij.ml.llm.privacy.trustedStringBuilders

import com.intellij.ml.llm.privacy.PSString

fun getPrivacyConst(text: String): PSString = PSString(text)

@JvmName("toPrivacyConst")
fun String.getPrivacyConst(): PSString = PSString(this)
