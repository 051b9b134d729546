/*
 * Maps a JSON object to a NativeChatThread by handing it to NativeChatThread.fromJson.
 */
package ru.weldaro.app.nativeui

import org.json.JSONObject

internal object ChatMessagesMapper : (JSONObject) -> NativeChatThread {
    override fun invoke(it: JSONObject): NativeChatThread = NativeChatThread.fromJson(it)
}
