/*
 * Holds a native API call's outcome: a Success value or one of four failure kinds, where only
 * HttpError carries details.
 */
package ru.weldaro.app.nativeui

sealed interface NativeApiResult<out T> {
    data class Success<T>(val value: T) : NativeApiResult<T>
    data class HttpError(val status: Int, val message: String) : NativeApiResult<Nothing>
    data object Timeout : NativeApiResult<Nothing>
    data object NetworkError : NativeApiResult<Nothing>
    data object InvalidResponse : NativeApiResult<Nothing>
}
