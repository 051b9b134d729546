package ru.weldaro.app

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Collections
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.weldaro.app.nativeui.AutonomousAuthDocument
import ru.weldaro.app.nativeui.AutonomousNavigation
import ru.weldaro.app.nativeui.NativeGalleryMedia
import ru.weldaro.app.nativeui.NativeNetworkState164
import ru.weldaro.app.nativeui.NativeNetworkState164.Update

@RunWith(RobolectricTestRunner::class)
class NavigationRulesTest {
    @Test
    fun routesNormalizeAndAuthenticatedUrlFallsBackToProfile() {
        assertEquals("news", AutonomousNavigation.normalize(" NEWS "))
        assertNull(AutonomousNavigation.normalize("nowhere"))
        assertEquals("login", AutonomousNavigation.initialRoute(" Login", "news"))
        assertEquals("news", AutonomousNavigation.initialRoute("nowhere", "News"))
        assertEquals("profile", AutonomousNavigation.initialRoute(null, "nowhere"))
        val document = AutonomousAuthDocument()
        assertEquals("https://s/?nativeAuthRefresh=1#profile", document.authenticatedUrl("https://s/", "nowhere"))
        assertEquals("https://s/?nativeAuthRefresh=2#edit-profile", document.authenticatedUrl("https://s/", "Edit-Profile"))
    }

    @Test
    fun shareAndCalendarGates() {
        val allowed = listOf("https://club.example/news/spring-cup", "https://CLUB.example:443/schedule/12", "https://клуб.example/rss.xml",
            "https://club.example/profile?user=%D0%B1%D0%BE%D1%80%D0%B8%D1%81", "https://club.example/r/0123456789ABCDEF01234567")
        val refused = listOf("http://club.example/news/a", "https://evil.example/news/a", "https://u@club.example/news/a",
            "https://club.example/news/a#c", "https://club.example:8443/news/a", "https://club.example/news/a?x=1",
            "https://club.example/profile?user=a&b=1", "https://club.example/schedule/012", "https://club.example/r/0123456789abcdef01234567")
        allowed.forEach { assertTrue(it, ContentActions142.shareAllowed("Клуб", it)) }
        refused.forEach { assertFalse(it, ContentActions142.shareAllowed("Клуб", it)) }
        assertFalse(ContentActions142.shareAllowed(" ", allowed[0]))
        assertFalse(ContentActions142.shareAllowed("x".repeat(201), allowed[0]))
        val now = 1_700_000_000_000L
        val last = now + 3660L * 86_400_000
        val item = "https://club.example/schedule/12"
        assertTrue(ContentActions142.calendarAllowed("T", now - 60_000, "", item, "", now))
        assertTrue(ContentActions142.calendarAllowed("T", last, "x".repeat(500), item, "FREQ=WEEKLY;BYDAY=SU", now))
        assertFalse(ContentActions142.calendarAllowed("T", now - 60_001, "", item, "", now))
        assertFalse(ContentActions142.calendarAllowed("T", last + 1, "", item, "", now))
        assertFalse(ContentActions142.calendarAllowed("T", now, "x".repeat(501), item, "", now))
        assertFalse(ContentActions142.calendarAllowed("T", now, "", item, "FREQ=DAILY", now))
        assertFalse(ContentActions142.calendarAllowed("T", now, "", allowed[0], "", now))
    }

    @Test
    fun networkStateRevisionsDropStaleAndForeignUpdates() {
        val state = NativeNetworkState164<String>()
        assertEquals(Update(1, null), state.available("wifi"))
        assertNull(state.capabilities("cell", true, true, false))
        assertEquals(Update(2, false), state.capabilities("wifi", true, false, false))
        assertNull(state.capabilities("wifi", true, false, false))
        val online = state.capabilities("wifi", true, false, true)
        assertEquals(Update(3, true), online)
        state.available("cell")
        assertFalse(state.isCurrent(online!!))
        assertNull(state.lost("wifi"))
        val lost = state.lost("cell")!!
        assertTrue(lost == Update(5, false) && state.isCurrent(lost))
    }

    @Test
    fun updateReturnsOnlyWithinHalfAnHourAfterRequestedUpgrade() {
        val t = 1_700_000_000_000L
        val window = 30 * 60_000L
        assertTrue(UpdateReturnState.shouldReturn(181, 182, t, 182, t + window))
        assertTrue(UpdateReturnState.shouldReturn(181, 182, t, 183, t))
        assertFalse(UpdateReturnState.shouldReturn(181, 182, t, 182, t + window + 1))
        assertFalse(UpdateReturnState.shouldReturn(181, 182, t, 182, t - 1))
        assertFalse(UpdateReturnState.shouldReturn(181, 182, t, 181, t + 1))
        assertFalse(UpdateReturnState.shouldReturn(182, 182, t, 182, t + 1))
        assertFalse(UpdateReturnState.shouldReturn(0, 182, t, 182, t + 1))
        assertFalse(UpdateReturnState.shouldReturn(181, 182, 0, 182, 1))
    }

    @Test
    fun galleryMediaPathsAndRangeForwarding() {
        listOf("galleries/media/7/file", "galleries/media/7/thumbnail", "galleries/media/7/poster", "galleries/admin/media/7/preview",
            "reels/12/media", "stories/3/media", "stories/archive/3/media").forEach { assertTrue(it, NativeGalleryMedia.matches("/api/v1/$it")) }
        listOf("galleries/media/0/file", "galleries/media/07/file", "galleries/media/7/file/x", "galleries/media/7/download",
            "galleries/media/7/file?x=1", "reels/12/poster/").forEach { assertFalse(it, NativeGalleryMedia.matches("/api/v1/$it")) }
        val ranges = Collections.synchronizedList(mutableListOf<String?>())
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            ranges += exchange.requestHeaders.getFirst("Range")
            if (exchange.requestURI.path == "/moved") exchange.responseHeaders.add("Location", "/m")
            else exchange.responseHeaders.add("Content-Type", "video/mp4")
            exchange.sendResponseHeaders(if (exchange.requestURI.path == "/moved") 302 else 206, 3)
            exchange.responseBody.use { it.write(byteArrayOf(1, 2, 3)) }
        }
        server.start()
        try {
            val url = "http://127.0.0.1:${server.address.port}"
            val media = NativeGalleryMedia.load("$url/m", "token", "", "bytes=100-199")
            assertEquals(206 to "video/mp4", media.statusCode to media.mimeType)
            assertArrayEquals(byteArrayOf(1, 2, 3), media.data.use { it.readBytes() })
            NativeGalleryMedia.load("$url/m", "", "", "bytes=0-1,5-6").data.close()
            NativeGalleryMedia.load("$url/m", "", "", "items=0-1").data.close()
            assertEquals(listOf("bytes=100-199", null, null), ranges.toList())
            assertEquals(503, NativeGalleryMedia.load("$url/moved", "", "", "bytes=0-").statusCode)
        } finally {
            server.stop(0)
        }
    }
}
