/*
 * Wraps a session URL read from JSON, which is empty when absent.
 */
package ru.weldaro.app.nativeui

import org.json.JSONObject

data class NativeWebSession(val url: String) {
    companion object {
        fun fromJson(json: JSONObject): NativeWebSession {
            return NativeWebSession(url = json.optString("url"))
        }
    }
}
