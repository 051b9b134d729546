/*
 * Ignores the JSON object entirely and returns NativeActionResult(true) for every input.
 */
package ru.weldaro.app.nativeui

import org.json.JSONObject

internal object RevokeSessionMapper : (JSONObject) -> NativeActionResult {
    override fun invoke(it: JSONObject): NativeActionResult = NativeActionResult(true)
}
