/*
 * Turns the JSON object into a NativeProfile by delegating to NativeProfile.fromJson.
 */
package ru.weldaro.app.nativeui

import org.json.JSONObject

internal object ProfileMapper : (JSONObject) -> NativeProfile {
    override fun invoke(it: JSONObject): NativeProfile = NativeProfile.fromJson(it)
}
