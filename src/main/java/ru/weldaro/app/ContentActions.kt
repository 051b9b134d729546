/*
 * Decides whether a title and link may be shared, and whether an event may go into a calendar.
 * shareAllowed checks lengths, then parses the link and accepts only https links on the default
 * port, with no user info or fragment, to a fixed set of hosts, pointing at a profile, a record, a
 * schedule entry, a news item or the feed. calendarAllowed runs that check first, then accepts
 * only schedule links and adds limits on time, location and recurrence.
 */
package ru.weldaro.app

import java.net.URI
import java.net.URISyntaxException
import java.net.URLDecoder
import java.util.Locale

object ContentActions {
    @JvmStatic
    fun shareAllowed(title: String, url: String): Boolean {
        // The length checks run before parsing, so oversized input never reaches URI.
        if (title.isBlank() || title.length > 200 || url.length > 2000) return false
        // Any exception from parsing or decoding becomes false through getOrDefault.
        return runCatching {
            val parsed = URI(url)
            val origin = parsed.rawAuthority?.lowercase(Locale.ROOT)
            // Because && binds tighter than ||, the profile branch and the no-query branch are
            // alternatives. For example, "/schedule/42" with no query passes, while
            // "/schedule/042" fails, and "user=a%2Eb" decodes to "a.b" and passes.
            parsed.scheme == "https" &&
                origin in setOf("club.example", "клуб.example", "club.example:443", "клуб.example:443") &&
                parsed.rawUserInfo == null &&
                parsed.rawFragment == null &&
                parsed.port in setOf(-1, 443) && (
                    // Profile links carry exactly one "user=" parameter with a plain user name
                    parsed.rawPath in setOf("/profile", "/aspnet/profile") &&
                        parsed.rawQuery?.startsWith("user=") == true &&
                        !parsed.rawQuery.contains('&') &&
                        !parsed.rawQuery.contains(';') &&
                        Regex("[\\p{L}\\p{N}_.-]{1,64}").matches(
                            runCatching { URLDecoder.decode(parsed.rawQuery.substring(5), "UTF-8") }.getOrNull() ?: return@runCatching false
                        ) ||
                        parsed.rawQuery == null && (
                            parsed.rawPath.orEmpty().matches(Regex("/r/[A-F0-9]{24}")) ||
                                parsed.rawPath.orEmpty().matches(Regex("/schedule/[1-9][0-9]{0,9}")) ||
                                parsed.rawPath.orEmpty().matches(Regex("/news/[a-zA-Z0-9_-]{1,160}")) ||
                                parsed.rawPath == "/rss.xml"
                            )
                    )
        }.getOrDefault(false)
    }

    /**
     * The accepted window is measured from now. With now = 0, startsAt may run from -60000 up to
     * 316224000000 ms, which is 3660 days.
     */
    @JvmStatic
    @JvmOverloads
    @Throws(URISyntaxException::class)
    fun calendarAllowed(
        title: String,
        startsAt: Long,
        location: String,
        url: String,
        recurrence: String,
        now: Long = System.currentTimeMillis()
    ): Boolean {
        // The next line parses the same string that already parsed inside shareAllowed, and every
        // accepted path there is non-null.
        if (!shareAllowed(title, url)) return false
        // Recurrence is either empty or a single weekly day, such as "FREQ=WEEKLY;BYDAY=MO". A
        // value like "BYDAY=MO,WE" fails.
        val path: String = URI(url).rawPath
        // Events may start at most a minute in the past and up to 3660 days ahead
        return path.startsWith("/schedule/") &&
            startsAt >= now - 60_000 &&
            startsAt <= now + 3660L * 24 * 60 * 60 * 1000 &&
            location.length <= 500 &&
            (recurrence.isEmpty() || recurrence.matches(Regex("FREQ=WEEKLY;BYDAY=(MO|TU|WE|TH|FR|SA|SU)")))
    }
}
