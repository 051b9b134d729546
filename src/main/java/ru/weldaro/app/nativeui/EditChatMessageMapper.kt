/*
 * Converts the JSON object into a NativeChatMessage through NativeChatMessage.fromJson, with no
 * extra handling.
 */
package ru.weldaro.app.nativeui

import org.json.JSONObject

internal object EditChatMessageMapper : (JSONObject) -> NativeChatMessage {
    override fun invoke(it: JSONObject): NativeChatMessage = NativeChatMessage.fromJson(it)
}
