/*
 * Maps the JSON object to a NativePrivateMessage by delegating to NativePrivateMessage.fromJson,
 * with no extra handling.
 */
package ru.weldaro.app.nativeui

import org.json.JSONObject

internal object EditPrivateMessageMapper : (JSONObject) -> NativePrivateMessage {
    override fun invoke(it: JSONObject): NativePrivateMessage = NativePrivateMessage.fromJson(it)
}
