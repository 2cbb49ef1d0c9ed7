// Stand-in for the host's CachedValue, CachedValueProvider and CachedValuesManager: a value kept in user data until a dependency's count changes.
package com.intellij.psi.util

import com.intellij.openapi.util.Key
import com.intellij.openapi.util.ModificationTracker
import com.intellij.openapi.util.UserDataHolder

class CachedValue<T>(val value: T, private val dependencies: List<ModificationTracker>) {
    private val counts = dependencies.map { it.getModificationCount() }

    val isUpToDate: Boolean get() = dependencies.map { it.getModificationCount() } == counts
}

fun interface CachedValueProvider<T> {
    fun compute(): Result<T>

    /**
     * Only modification trackers can be dependencies here, unlike the host, whose Result.create
     * also takes elements, files and documents.
     */
    class Result<T>(val value: T, val dependencies: List<ModificationTracker>) {
        companion object {
            @JvmStatic
            fun <T> create(value: T, vararg dependencies: ModificationTracker): Result<T> = Result(value, dependencies.toList())
        }
    }
}

object CachedValuesManager {
    @JvmStatic
    fun <T> getCachedValue(holder: UserDataHolder, key: Key<CachedValue<T>>, provider: CachedValueProvider<T>): T {
        holder.getUserData(key)?.takeIf { it.isUpToDate }?.let { return it.value }
        val result = provider.compute()
        return CachedValue(result.value, result.dependencies).also { holder.putUserData(key, it) }.value
    }
}
