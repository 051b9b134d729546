/*
 * Builds a NativeAuthSession from the JSON object using NativeAuthSession.fromJson, the same
 * parsing as several other session mappers.
 */
package ru.weldaro.app.nativeui

import org.json.JSONObject

internal object ExchangeNativeCodeMapper : (JSONObject) -> NativeAuthSession {
    override fun invoke(it: JSONObject): NativeAuthSession = NativeAuthSession.fromJson(it)
}
