/*
 * Reads the JSON object as a NativeActionResult through NativeActionResult.fromJson, so the body
 * decides the outcome.
 */
package ru.weldaro.app.nativeui

import org.json.JSONObject

internal object ToggleChatReactionMapper : (JSONObject) -> NativeActionResult {
    override fun invoke(it: JSONObject): NativeActionResult = NativeActionResult.fromJson(it)
}
