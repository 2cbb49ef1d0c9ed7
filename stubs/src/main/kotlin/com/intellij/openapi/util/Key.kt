// Stand-in for the host's Key, UserDataHolder and UserDataHolderBase.
package com.intellij.openapi.util

import java.util.concurrent.ConcurrentHashMap

class Key<T>(private val name: String) {
    fun get(holder: UserDataHolder?): T? = holder?.getUserData(this)

    fun set(holder: UserDataHolder?, value: T?) {
        holder?.putUserData(this, value)
    }

    override fun toString(): String = name

    companion object {
        @JvmStatic
        fun <T> create(name: String): Key<T> = Key(name)
    }
}

interface UserDataHolder {
    fun <T> getUserData(key: Key<T>): T?
    fun <T> putUserData(key: Key<T>, value: T?)
}

/**
 * This stub lacks the platform's putUserDataIfAbsent, replace and copyable user data.
 */
open class UserDataHolderBase : UserDataHolder {
    private val userData = ConcurrentHashMap<Key<*>, Any>()

    @Suppress("UNCHECKED_CAST")
    override fun <T> getUserData(key: Key<T>): T? = userData[key] as T?

    override fun <T> putUserData(key: Key<T>, value: T?) {
        if (value == null) userData.remove(key) else userData[key] = value
    }
}
