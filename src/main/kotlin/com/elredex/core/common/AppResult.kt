package com.elredex.core.common

/** The outcome of a core operation: [Success] with its data or [Error] with a message. */
sealed class AppResult<out T> {
    data class Success<out T>(val data: T) : AppResult<T>()

    data class Error(val message: String, val cause: Throwable? = null) : AppResult<Nothing>()

    /** The data of a [Success], else null. */
    fun getOrNull(): T? = (this as? Success)?.data
}
