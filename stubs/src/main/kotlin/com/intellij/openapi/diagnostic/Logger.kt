// Stand-in for the host's Logger: warnings and errors go to standard error, the rest only when
// the system property host.debug is set.
package com.intellij.openapi.diagnostic

class Logger(private val name: String) {
    private val verbose = System.getProperty("host.debug") != null

    fun debug(message: String) = log("DEBUG", message, null, verbose)
    fun info(message: String) = log("INFO", message, null, verbose)
    fun info(message: String, t: Throwable?) = log("INFO", message, t, verbose)
    fun warn(message: String) = log("WARN", message, null, true)
    fun warn(message: String, t: Throwable?) = log("WARN", message, t, true)
    fun warn(t: Throwable) = log("WARN", t.toString(), null, true)
    fun error(message: String) = log("ERROR", message, null, true)
    fun error(message: String, t: Throwable?) = log("ERROR", message, t, true)
    fun error(t: Throwable) = log("ERROR", t.toString(), t, true)

    private fun log(level: String, message: String, t: Throwable?, shown: Boolean) {
        if (!shown) return
        // Only the throwable's toString is printed, never its stack trace, unlike the IntelliJ
        // Logger, which writes the full trace to its log.
        System.err.println("[$level] ${name.substringAfterLast('.')}: $message" + (t?.let { " ($it)" } ?: ""))
    }

    companion object {
        @JvmStatic
        fun getInstance(cls: Class<*>): Logger = Logger(cls.name)

        @JvmStatic
        fun getInstance(name: String): Logger = Logger(name)
    }
}

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)
