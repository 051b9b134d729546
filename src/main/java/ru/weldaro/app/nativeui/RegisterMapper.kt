/*
 * Converts the JSON object into a NativeAuthSession using NativeAuthSession.fromJson, with no
 * other logic.
 */
package ru.weldaro.app.nativeui

import org.json.JSONObject

internal object RegisterMapper : (JSONObject) -> NativeAuthSession {
    override fun invoke(it: JSONObject): NativeAuthSession = NativeAuthSession.fromJson(it)
}
