package ru.weldaro.app.nativeui

import org.json.JSONArray
import org.json.JSONObject

/**
 * Absent keys, JSON null, blank text and the text "null" in any letter case all give null;
 * anything else comes back trimmed.
 */
internal fun JSONObject.optNullableString(key: String): String? =
    if (!has(key) || isNull(key)) null else optString(key).trim().takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }

/**
 * Blank items are dropped, and a null array gives an empty list.
 */
internal fun JSONArray?.toStringList(): List<String> = this?.let { array ->
    (0 until array.length()).mapNotNull { index -> array.optString(index).takeIf { it.isNotBlank() } }
}.orEmpty()

internal fun JSONArray?.toReactions(): List<NativeReaction> = this?.let { array ->
    (0 until array.length()).mapNotNull { index ->
        val item = array.optJSONObject(index) ?: return@mapNotNull null
        NativeReaction(item.optString("reaction"), item.optInt("count"), item.optBoolean("mine"))
    }
}.orEmpty()

internal fun JSONArray?.toAttachments(): List<NativeAttachment> = this?.let { array ->
    (0 until array.length()).mapNotNull { index ->
        val item = array.optJSONObject(index) ?: return@mapNotNull null
        NativeAttachment(
            type = item.optString("type"),
            url = item.optString("url"),
            label = item.optString("label").takeIf { it.isNotBlank() }
        )
    }
}.orEmpty()

internal fun List<NativeAttachment>.toJsonArray(): JSONArray = JSONArray().apply {
    forEach { attachment ->
        put(JSONObject().put("type", attachment.type).put("url", attachment.url).put("label", attachment.label))
    }
}
