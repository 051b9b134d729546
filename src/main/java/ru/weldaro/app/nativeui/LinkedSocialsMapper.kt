/*
 * Turns a JSON array into a list of NativeLinkedSocial, one element per array index, in array
 * order.
 */
package ru.weldaro.app.nativeui

import org.json.JSONArray
import org.json.JSONObject

internal object LinkedSocialsMapper : (JSONArray) -> List<NativeLinkedSocial> {
    override fun invoke(items: JSONArray): List<NativeLinkedSocial> =
        List(items.length()) { index -> NativeLinkedSocial.fromJson(items.optJSONObject(index) ?: JSONObject()) }
}
