/*
 * Passes the received JSON object straight through as the result, with no parsing.
 */
package ru.weldaro.app.nativeui

import org.json.JSONObject

internal object TelegramStartMapper : (JSONObject) -> JSONObject {
    override fun invoke(it: JSONObject): JSONObject = it
}
