/*
 * Turns a response JSON object into a NativeAuthUser by delegating to NativeAuthUser.fromJson.
 */
package ru.weldaro.app.nativeui

import org.json.JSONObject

internal object AuthMeMapper : (JSONObject) -> NativeAuthUser {
    override fun invoke(it: JSONObject): NativeAuthUser = NativeAuthUser.fromJson(it)
}
