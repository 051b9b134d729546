/*
 * Builds a NativePrivateThread from the JSON object using NativePrivateThread.fromJson, without
 * any further handling.
 */
package ru.weldaro.app.nativeui

import org.json.JSONObject

internal object PrivateThreadMapper : (JSONObject) -> NativePrivateThread {
    override fun invoke(it: JSONObject): NativePrivateThread = NativePrivateThread.fromJson(it)
}
