/*
 * Turns the JSON object into a NativeActionResult via NativeActionResult.fromJson, so the result
 * depends on the body.
 */
package ru.weldaro.app.nativeui

import org.json.JSONObject

internal object DeletePrivateMessageMapper : (JSONObject) -> NativeActionResult {
    override fun invoke(it: JSONObject): NativeActionResult = NativeActionResult.fromJson(it)
}
