/*
 * Builds a NativeWebSession from a JSON object by passing it straight to
 * NativeWebSession.fromJson.
 */
package ru.weldaro.app.nativeui

import org.json.JSONObject

internal object CreateNativeWebSessionMapper : (JSONObject) -> NativeWebSession {
    override fun invoke(it: JSONObject): NativeWebSession = NativeWebSession.fromJson(it)
}
