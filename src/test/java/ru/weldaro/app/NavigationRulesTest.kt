/*
 * Runs plain rule checks with no app screen. Share and calendar gates are fed lists of URLs and
 * values just inside and just outside each limit. Network-state revisions are traced through a
 * fixed series of callbacks. The update-return window is tested at its edges. Gallery media path
 * matching and Range forwarding are checked against a loopback HTTP server. Each test builds its
 * own state, so they need no set order.
 */
package ru.weldaro.app

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Collections
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.weldaro.app.nativeui.NativeGalleryMedia
import ru.weldaro.app.nativeui.NativeNetworkState
import ru.weldaro.app.nativeui.NativeNetworkState.Update

@RunWith(RobolectricTestRunner::class)
class NavigationRulesTest {
    @Test
    fun shareAndCalendarGates() {
        // Accepted forms: the host in any letter case, the default port 443 written out, a
        // non-ASCII host, a percent-encoded user value and a 24-character hex id.
        val allowed = listOf("https://club.example/news/a", "https://CLUB.example:443/schedule/12", "https://клуб.example/rss.xml",
            "https://club.example/profile?user=%D0%B1%D0%BE%D1%80%D0%B8%D1%81", "https://club.example/r/0123456789ABCDEF01234567")
        // Each is refused for one reason: plain http, a foreign host, user info, a fragment, a
        // non-default port, an unknown query key, an extra parameter, or an id with a leading
        // zero.
        val refused = listOf("http://club.example/news/a", "https://evil.example/news/a", "https://u@club.example/news/a", "https://club.example/news/a#c",
            "https://club.example:8443/news/a", "https://club.example/news/a?x=1", "https://club.example/profile?user=a&b=1", "https://club.example/schedule/012")
        allowed.forEach { assertTrue(it, ContentActions.shareAllowed("Клуб", it)) }
        refused.forEach { assertFalse(it, ContentActions.shareAllowed("Клуб", it)) }
        // The title is checked too: a blank title and a 201-character title each refuse an
        // otherwise allowed URL.
        assertFalse(ContentActions.shareAllowed(" ", allowed[0]) || ContentActions.shareAllowed("x".repeat(201), allowed[0]))
        val now = 1_700_000_000_000L
        // 3660 days in milliseconds, 3660 × 86,400,000 = 316,224,000,000, is the far edge of the
        // calendar window.
        val last = now + 3660L * 86_400_000
        val item = allowed[1]
        // Title "T" and `now` are fixed, so each call varies only the event time, location, URL
        // and repeat rule.
        fun calendar(at: Long, location: String = "", url: String = item, rule: String = "") = ContentActions.calendarAllowed("T", at, location, url, rule, now)
        // Both edges are inclusive: one minute in the past, and exactly `last` with a
        // 500-character location and a weekly rule.
        assertTrue(calendar(now - 60_000) && calendar(last, "x".repeat(500), rule = "FREQ=WEEKLY;BYDAY=SU"))
        // One step past each edge fails: 60,001 ms in the past, 1 ms past `last`, a 501-character
        // location, a daily rule, and the news URL in place of the schedule one.
        assertEquals(List(5) { false }, listOf(calendar(now - 60_001), calendar(last + 1), calendar(now, "x".repeat(501)), calendar(now, rule = "FREQ=DAILY"), calendar(now, url = allowed[0])))
    }

    @Test
    fun networkStateRevisionsDropStaleAndForeignUpdates() {
        // The network key type is generic; strings name the networks here.
        val state = NativeNetworkState<String>()
        // The first available network becomes current at revision 1, with online state not yet
        // known (null).
        assertEquals(Update(1, null), state.available("wifi"))
        // Capabilities of a network that is not current give no update.
        assertNull(state.capabilities("cell", true, true, false))
        // A change on the current network bumps the revision to 2; with the last flag false it
        // reports offline.
        assertEquals(Update(2, false), state.capabilities("wifi", true, false, false))
        // Identical capabilities give null, so repeated callbacks raise no revision.
        assertNull(state.capabilities("wifi", true, false, false))
        val online = state.capabilities("wifi", true, false, true)
        assertEquals(Update(3, true), online)
        // A newly available network takes over and bumps the revision to 4, which makes update 3
        // stale.
        state.available("cell")
        assertFalse(state.isCurrent(online!!))
        // Losing a network that is no longer current yields nothing.
        assertNull(state.lost("wifi"))
        val lost = state.lost("cell")!!
        // Losing the current network yields revision 5, offline, and it is the current one.
        assertTrue(lost == Update(5, false) && state.isCurrent(lost))
    }

    @Test
    fun updateReturnsOnlyWithinHalfAnHourAfterRequestedUpgrade() {
        val t = 1_700_000_000_000L
        // 30 minutes = 1,800,000 ms after the request time.
        val window = 30 * 60_000L
        // The target version is fixed at 182; the arguments order is source, target, request time,
        // installed version, now.
        fun returns(from: Int, current: Int, requested: Long, now: Long) = UpdateReturnState.shouldReturn(from, 182, requested, current, now)
        // Both edges hold: exactly `t + window` returns, and an installed version above the target
        // counts as upgraded.
        assertTrue(returns(181, 182, t, t + window) && returns(181, 183, t, t))
        // too late, requested in the future, target not installed, not an upgrade, no source version, no request time
        assertEquals(List(6) { false }, listOf(returns(181, 182, t, t + window + 1), returns(181, 182, t, t - 1), returns(181, 181, t, t + 1),
            returns(182, 182, t, t + 1), returns(0, 182, t, t + 1), returns(181, 182, 0, 1)))
    }

    @Test
    fun galleryMediaPathsAndRangeForwarding() {
        // Poster, preview, file-less media and archive paths under the API prefix all match.
        assertTrue(listOf("galleries/media/7/poster", "galleries/admin/media/7/preview", "reels/12/media", "stories/archive/3/media").all { NativeGalleryMedia.matches("/api/v1/$it") })
        // Refused: an id with a leading zero, extra path segments, an unknown last segment, and
        // any query.
        assertFalse(listOf("galleries/media/07/file", "galleries/media/7/file/x", "galleries/media/7/download", "reels/1/poster?x=1").any { NativeGalleryMedia.matches("/api/v1/$it") })
        // Synchronized because the server handler runs on the server's own threads while the test
        // reads the list.
        val ranges = Collections.synchronizedList(mutableListOf<String?>())
        // Port 0 lets the OS pick a free loopback port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { start() }
        server.createContext("/") { exchange ->
            ranges += exchange.requestHeaders.getFirst("Range")
            exchange.responseHeaders.add("Content-Type", "video/mp4")
            // Only "/moved" answers 302; every other path answers 206 with a 3-byte body.
            exchange.sendResponseHeaders(if (exchange.requestURI.path == "/moved") 302 else 206, 3)
            exchange.responseBody.use { it.write(byteArrayOf(1, 2, 3)) }
        }
        try {
            val url = "http://127.0.0.1:${server.address.port}"
            val media = NativeGalleryMedia.load("$url/m", "token", "", "bytes=100-199")
            // Status, Content-Type and body length come through from the server's answer.
            assertEquals(listOf(206, "video/mp4", 3), listOf(media.statusCode, media.mimeType, media.data.use { it.readBytes() }.size))
            // A multi-range value and a non-byte unit are each sent without a Range header, so the
            // server records null twice.
            for (range in listOf("bytes=0-1,5-6", "items=0-1")) NativeGalleryMedia.load("$url/m", "", "", range).data.close()
            assertEquals(listOf("bytes=100-199", null, null), ranges.toList())
            // A redirect is not followed; load reports it as 503.
            assertEquals(503, NativeGalleryMedia.load("$url/moved", "", "", null).statusCode)
        } finally {
            server.stop(0)
        }
    }
}
