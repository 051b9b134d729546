package ru.weldaro.app.nativeui

import org.json.JSONObject

/**
 * Result of a native action; `ok` is taken as true when the response omits it.
 */
data class NativeActionResult(
    val ok: Boolean
) {
    companion object {
        /**
         * Only "ok" is read; other response fields are dropped.
         */
        fun fromJson(json: JSONObject): NativeActionResult = NativeActionResult(json.optBoolean("ok", true))
    }
}
