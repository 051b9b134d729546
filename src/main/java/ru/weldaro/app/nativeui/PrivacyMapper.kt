/*
 * Maps the JSON object to a NativePrivacy by handing it to NativePrivacy.fromJson.
 */
package ru.weldaro.app.nativeui

import org.json.JSONObject

internal object PrivacyMapper : (JSONObject) -> NativePrivacy {
    override fun invoke(it: JSONObject): NativePrivacy = NativePrivacy.fromJson(it)
}
