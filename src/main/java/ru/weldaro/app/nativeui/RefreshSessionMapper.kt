/*
 * Produces a NativeAuthSession from the JSON object through NativeAuthSession.fromJson, without
 * further handling.
 */
package ru.weldaro.app.nativeui

import org.json.JSONObject

internal object RefreshSessionMapper : (JSONObject) -> NativeAuthSession {
    override fun invoke(it: JSONObject): NativeAuthSession = NativeAuthSession.fromJson(it)
}
