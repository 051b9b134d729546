/*
 * Parses the redirect with java.net.URI and returns null whenever any require fails or parsing or
 * decoding throws.
 */
package ru.weldaro.app.nativeui

import java.net.URI
import java.net.URLDecoder
import java.security.MessageDigest

/** Validates a Telegram login redirect URI and returns its code, or null if any check fails. */
object TelegramLoginProof {
  fun code(raw: String, expectedState: String): String? =
    runCatching {
      require(raw.length <= 8192)
      // The expected state must be exactly 64 uppercase hex characters.
      require(expectedState.matches(Regex("[A-F0-9]{64}")))
      val uri = URI(raw)
      require(
        uri.scheme == "dvizhenie73" && uri.host == "telegram-login" &&
          uri.rawUserInfo == null && uri.port == -1 &&
          (uri.rawPath ?: "").isEmpty() && uri.rawFragment == null,
      )
      val pairs =
        (uri.rawQuery ?: "").split('&').map { part ->
          val bits = part.split('=', limit = 2)
          // Every query part must contain '=', so an empty query also fails here.
          require(bits.size == 2)
          URLDecoder.decode(bits[0], "UTF-8") to URLDecoder.decode(bits[1], "UTF-8")
        }
      // Duplicate names are refused so that toMap cannot silently drop one.
      require(pairs.size <= 12 && pairs.map { it.first }.distinct().size == pairs.size)
      val values = pairs.toMap()
      require(!values.containsKey("error"))
      // A missing state cannot match the 64-byte expected value.
      require(MessageDigest.isEqual((values["state"] ?: "").toByteArray(), expectedState.toByteArray()))
      // The code must be 1 to 4096 characters long with no whitespace or control characters.
      values["code"]?.takeIf { it.length in 1..4096 && it.none { ch -> ch.isWhitespace() || ch.isISOControl() } }
    }.getOrNull()
}
