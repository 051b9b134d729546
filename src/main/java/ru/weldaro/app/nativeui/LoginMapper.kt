/*
 * Converts the JSON object into a NativeAuthSession via NativeAuthSession.fromJson, with nothing
 * added.
 */
package ru.weldaro.app.nativeui

import org.json.JSONObject

internal object LoginMapper : (JSONObject) -> NativeAuthSession {
    override fun invoke(it: JSONObject): NativeAuthSession = NativeAuthSession.fromJson(it)
}
