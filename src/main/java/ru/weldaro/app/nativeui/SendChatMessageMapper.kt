/*
 * Maps the JSON object to a NativeChatMessage by delegating to NativeChatMessage.fromJson.
 */
package ru.weldaro.app.nativeui

import org.json.JSONObject

internal object SendChatMessageMapper : (JSONObject) -> NativeChatMessage {
    override fun invoke(it: JSONObject): NativeChatMessage = NativeChatMessage.fromJson(it)
}
