/*
 * Turns the JSON object into a NativeActionResult by delegating to NativeActionResult.fromJson.
 */
package ru.weldaro.app.nativeui

import org.json.JSONObject

internal object UnlinkSocialMapper : (JSONObject) -> NativeActionResult {
    override fun invoke(it: JSONObject): NativeActionResult = NativeActionResult.fromJson(it)
}
