// Stand-in for the host's EnvironmentVariablesData: variables for a process, with or without the parent's.
package com.intellij.execution.configuration

class EnvironmentVariablesData private constructor(val envs: Map<String, String>, val isPassParentEnvs: Boolean) {
    companion object {
        @JvmField
        val DEFAULT: EnvironmentVariablesData = EnvironmentVariablesData(emptyMap(), true)

        @JvmStatic
        fun create(envs: Map<String, String>, passParentEnvs: Boolean): EnvironmentVariablesData =
            EnvironmentVariablesData(envs, passParentEnvs)
    }
}
