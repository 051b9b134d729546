/*
 * Builds a NativePrivateMessage from the JSON object via NativePrivateMessage.fromJson, adding no
 * logic of its own.
 */
package ru.weldaro.app.nativeui

import org.json.JSONObject

internal object SendPrivateMessageMapper : (JSONObject) -> NativePrivateMessage {
    override fun invoke(it: JSONObject): NativePrivateMessage = NativePrivateMessage.fromJson(it)
}
