package org.ixbetec.stdext

/** The result of an operation that may fail: either [Ok] with a value or [Err] with an error. */
sealed class RsResult<out T, out E> {
    data class Ok<out T>(val ok: T) : RsResult<T, Nothing>()
    data class Err<out E>(val err: E) : RsResult<Nothing, E>()
}
