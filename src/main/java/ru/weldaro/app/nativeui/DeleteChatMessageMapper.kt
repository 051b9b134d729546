/*
 * Reads the JSON object as a NativeActionResult through NativeActionResult.fromJson, so any
 * success value comes from the body.
 */
package ru.weldaro.app.nativeui

import org.json.JSONObject

internal object DeleteChatMessageMapper : (JSONObject) -> NativeActionResult {
    override fun invoke(it: JSONObject): NativeActionResult = NativeActionResult.fromJson(it)
}
