/*
 * Produces a NativeAuthSession from the JSON object by calling NativeAuthSession.fromJson.
 */
package ru.weldaro.app.nativeui

import org.json.JSONObject

internal object EnrollSessionMapper : (JSONObject) -> NativeAuthSession {
    override fun invoke(it: JSONObject): NativeAuthSession = NativeAuthSession.fromJson(it)
}
