/*
 * Maps an upload response JSON into a value; a missing url or fileName becomes an empty string,
 * and a missing sizeBytes becomes 0.
 */
package ru.weldaro.app.nativeui

import org.json.JSONObject

data class NativeUploadResult(val url: String, val fileName: String, val sizeBytes: Long) {
    companion object {
        fun fromJson(json: JSONObject): NativeUploadResult {
            return NativeUploadResult(
                url = json.optString("url"),
                fileName = json.optString("fileName"),
                sizeBytes = json.optLong("sizeBytes"),
            )
        }
    }
}
