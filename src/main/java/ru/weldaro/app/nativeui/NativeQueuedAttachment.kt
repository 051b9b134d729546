/*
 * Holds an attachment's type, URL, label and optional local file details, and converts it to and
 * from JSON with toJson and fromJson.
 */
package ru.weldaro.app.nativeui

import org.json.JSONObject

data class NativeQueuedAttachment(
    val type: String,
    val url: String,
    val label: String?,
    val localPath: String? = null,
    val fileName: String? = null,
    val mimeType: String? = null,
) {
    /**
     * JSONObject.put with a null value removes the key, so null optional fields are absent from
     * the output.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("type", type)
        .put("url", url)
        .put("label", label)
        .put("localPath", localPath)
        .put("fileName", fileName)
        .put("mimeType", mimeType)

    companion object {
        // Blank or missing optional values are read back as null, so a round trip through toJson
        // keeps them null.
        fun fromJson(json: JSONObject) = NativeQueuedAttachment(
            type = json.optString("type"),
            url = json.optString("url"),
            label = json.optString("label").takeIf { it.isNotBlank() },
            localPath = json.optString("localPath").takeIf { it.isNotBlank() },
            fileName = json.optString("fileName").takeIf { it.isNotBlank() },
            mimeType = json.optString("mimeType").takeIf { it.isNotBlank() },
        )
    }
}
