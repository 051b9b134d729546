/*
 * Unit-checks the rules the messenger, chat and gallery features rest on. Request white-lists are
 * fed lines of the form "METHOD path" and split in two. Chunked chat uploads are driven through
 * size, order and concurrency limits in a temporary directory. The persisted message queue is
 * drained against the stub backend and against a loopback server that enqueues during the send.
 * Gallery archives and single downloads are checked for entry names and failure on a missing id.
 * Refusals are tested against an unreachable host, so a refused call must fail before any network
 * use.
 */
package ru.weldaro.app.nativeui

import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.zip.ZipInputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import ru.weldaro.app.AppTest
import ru.weldaro.app.nativeui.NativeApiOrigin.Companion.PRIMARY
import ru.weldaro.stubs.StubBackend

/** The rules the messenger, chat and gallery jobs rest on: white-lists, chunk uploads, the message queue, archive names. */
class ContentRulesTest : AppTest() {
    /**
     * Used as the context for the persisted message queue.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun messengerWhiteListRefusesOtherOriginsPathsMethodsAndQueries() {
        val allowed = listOf("GET /api/v1/chat/rooms", "POST /api/v1/chat/rooms/1/messages", "GET /api/v1/chat/rooms/1/messages?limit=50",
            "GET /api/v1/stories?userId=3", "POST /api/v1/private-messages/with/2/send", "DELETE /api/v1/strength/records/7")
        // Each is refused for one reason: an absolute or protocol-relative URL, a fragment, a
        // method not listed for the path, room 0, dot segments, a path not on the list, a token in
        // the query, unsafe characters in a value, userId 0, and a path outside the messenger.
        val refused = listOf("GET https://evil.example/api/v1/chat/rooms", "GET //evil.example/api/v1/chat/rooms", "GET /api/v1/chat/rooms#top",
            "DELETE /api/v1/chat/rooms", "POST /api/v1/chat/rooms/0/messages", "GET /api/v1/chat/rooms/1/messages/../../../../auth/me",
            "GET /api/v1/auth/me", "GET /api/v1/chat/rooms?token=abc", "GET /api/v1/chat/rooms?limit=<1>", "GET /api/v1/stories?userId=0",
            "GET /api/v1/outdoor-publishing/jobs?page=1")
        // The line is split at its first space into method and path.
        fun check(line: String) = NativeMessengerRequests.allowed(line.substringBefore(' '), line.substringAfter(' '))
        assertEquals(allowed, allowed.filter(::check))
        assertEquals(emptyList<String>(), refused.filter(::check))
        // The image upload refuses empty, oversized and non-image files before any request (413, not 599 from this host).
        val unreachable = "https://unreachable.invalid"
        // Wrong type, empty, and 10 MiB + 1 = 10,485,761 bytes; the host can't be reached, so 413
        // shows the check ran before any request.
        val uploads = listOf("text/plain" to 1, "image/png" to 0, "image/png" to 10 * 1024 * 1024 + 1)
            .map { (mime, size) -> NativeMessengerRequests.uploadImage(unreachable, "", "", "a.png", mime, ByteArray(size), "photos").first }
        assertEquals(listOf(413, 413, 413), uploads)
    }

    @Test
    fun galleryWhiteListChecksUploadChunkParameters() {
        // An upload id must be a UUID.
        val upload = "/api/v1/galleries/1/uploads/0f8e2c1a-5b7d-4e3f-9a1b-2c3d4e5f6a7b"
        val allowed = listOf("PUT $upload?fileName=a.png&offset=0&totalSize=18", "DELETE $upload", "GET /api/v1/galleries/media/random?limit=12",
            "POST /api/v1/galleries/1/comments", "PUT /api/v1/galleries/media/2/like")
        // Refused: a missing or extra chunk parameter, a negative offset, a zero total, an empty
        // name, any method but PUT, DELETE with a query, a non-UUID id, limit 13 (12 is allowed),
        // a comments query, the gallery root, and an absolute URL.
        val refused = listOf("PUT $upload?fileName=a.png&offset=0", "PUT $upload?fileName=a.png&offset=0&totalSize=18&x=1",
            "PUT $upload?fileName=a.png&offset=-1&totalSize=18", "PUT $upload?fileName=a.png&offset=0&totalSize=0",
            "PUT $upload?fileName=&offset=0&totalSize=18", "POST $upload?fileName=a.png&offset=0&totalSize=18", "DELETE $upload?x=1",
            "PUT /api/v1/galleries/1/uploads/not-a-uuid?fileName=a.png&offset=0&totalSize=18", "GET /api/v1/galleries/media/random?limit=13",
            "GET /api/v1/galleries/1/comments?page=2", "GET /api/v1/galleries/1", "GET https://evil.example/api/v1/galleries/1/comments")
        fun check(line: String) = NativeGalleryActions.allowed(line.substringBefore(' '), line.substringAfter(' '))
        assertEquals(allowed, allowed.filter(::check))
        assertEquals(emptyList<String>(), refused.filter(::check))
    }

    @Test
    fun chatUploadTakesChunksInOrderWithinSizeAndTwoAtATime() {
        // Part files go in this fresh directory, so a file count shows exactly what the uploads
        // keep.
        val root = Files.createTempDirectory("chat").toFile()
        val uploads = NativeChatUploads(root)
        // The helper returns only the status code. The host is unreachable, so a status can only
        // come from checks made before sending.
        fun chunk(op: String, offset: Long, size: Int, total: Long = 10, room: Int = 1, type: String = "file", mime: String = "text/plain") =
            uploads.chunk(op, room, "a.txt", mime, type, total, offset, ByteArray(size), "https://unreachable.invalid", "t", "").first
        // Refused before anything is kept: over 2 MiB, past the total, bad id, room 0, unknown type or mime, empty total.
        assertEquals(listOf(422, 422, 422, 422, 422, 422, 422), listOf(chunk("a", 0, 2_097_153, total = 3_000_000), chunk("a", 6, 5),
            chunk("a/b", 0, 1), chunk("a", 0, 1, room = 0), chunk("a", 0, 1, type = "exe"), chunk("a", 0, 1, mime = "text"), chunk("a", 0, 1, total = 0)))
        // No refused chunk created a part file.
        assertEquals(0, root.listFiles()!!.size)
        // In order only, with the same file: a gap, a repeat, another total or an unknown id is a conflict.
        assertEquals(listOf(200, 409, 409, 409, 200, 409), listOf(chunk("a", 0, 4), chunk("a", 6, 2), chunk("a", 0, 4), chunk("a", 4, 2, total = 11),
            chunk("a", 4, 2), chunk("z", 4, 2)))
        // Two uploads at once; a third waits (429) until one is cancelled, which also removes its part file.
        assertEquals(listOf(200, 429), listOf(chunk("b", 0, 1), chunk("c", 0, 1)))
        // One part file for each open upload.
        assertEquals(2, root.listFiles()!!.size)
        uploads.cancel("a")
        // Cancelling "a" frees a slot for "c" and drops "a"'s state, so its next chunk is a
        // conflict.
        assertEquals(listOf(200, 409), listOf(chunk("c", 0, 1), chunk("a", 6, 2)))
        uploads.close()
        // Closing removes the part files of all open uploads.
        assertEquals(0, root.listFiles()!!.size)
    }

    @Test
    fun queueDropsDuplicatesAndKeepsFailedMessagesWithTheirUploads() {
        val queue = NativeMessageQueue(app)
        val token = JSONObject(StubBackend.sessionJson("alice")).getString("accessToken")
        fun message(id: String, room: Int, attachments: List<NativeQueuedAttachment> = emptyList()) =
            NativeQueuedMessage(id, NativeMessageQueue.TARGET_ROOM, room, "Текст $id", null, attachments)
        // Blocks until the drain reports, then gives "sent/failed", such as "1/1".
        fun drain(): String { var counts = ""; queue.drain(token, NativeApiClient(PRIMARY)) { sent, failed -> counts = "$sent/$failed" }; return counts }
        assertTrue(queue.enqueue(message("ok", 1)))
        // Ids are unique across the queue: the same id for another room is refused.
        assertFalse(queue.enqueue(message("ok", 2)))
        val image = listOf(NativeQueuedAttachment("img", "", null))
        assertFalse(queue.enqueueWithLocalAttachment(message("empty", 1, image), "a.png", "image/png", ByteArray(0)))
        // An empty or 10 MiB + 1 byte attachment is refused at enqueue time.
        assertFalse(queue.enqueueWithLocalAttachment(message("big", 1, image), "a.png", "image/png", ByteArray(10 * 1024 * 1024 + 1)))
        // The room is not checked at enqueue time, so a message to missing room 99 is accepted.
        assertTrue(queue.enqueueWithLocalAttachment(message("lost", 99, image), "a.png", "image/png", byteArrayOf(1, 2, 3)))
        // "ok" and "lost"; the refused ones were never added.
        assertEquals(2, queue.pendingCount())
        // Room 99 does not exist: that message stays queued, its image uploaded once and not again on the next drain.
        assertEquals(listOf("1/1", "0/1"), listOf(drain(), drain()))
        assertEquals(1, queue.pendingCount())
        // A new queue instance loads the persisted entries, so the id "lost" is still taken.
        assertFalse(NativeMessageQueue(app).enqueue(message("lost", 1)))
        // The uploaded image is kept with the failed message and not uploaded again on retry.
        assertEquals(1, StubBackend.requests.count { "/api/v1/upload/image" in it })
        assertEquals(2, StubBackend.requests.count { "/chat/rooms/99/messages" in it })
        // A message enqueued while the drain sends is kept by the drain's final write.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // Every request enqueues "late" before answering 201 with no body; duplicates of the id
        // are refused, so at most one is added.
        server.createContext("/") { exchange -> queue.enqueue(message("late", 1)); exchange.sendResponseHeaders(201, -1); exchange.close() }
        server.start()
        queue.drain(token, NativeApiClient("http://127.0.0.1:${server.address.port}")) { _, _ -> }
        server.stop(0)
        // The sent messages are removed, but "late" survives the drain's final write.
        assertEquals(1, queue.pendingCount())
    }

    @Test
    fun privateMessageWithOnlyAnAttachmentHasNoText() {
        val token = JSONObject(StubBackend.sessionJson("alice")).getString("accessToken")
        val image = listOf(NativeAttachment("img", "https://app-host.example/uploads/a.png", null))
        val sent = NativeApiClient(PRIMARY).sendPrivateMessage(token, 2, "", "pm-1", image)
        // With only an attachment, the sent message comes back with empty text.
        assertEquals("", (sent as NativeApiResult.Success).value.text)
    }

    @Test
    fun archiveNamesEntriesByIdAndSafeFileNameAndFailsOnMissingMedia() {
        // The file name holds path parts and the characters ':' and '?', to test how archive and
        // download names are cleaned.
        val (_, answer) = StubBackend.asUser("alice", "PUT",
            "/api/v1/galleries/1/uploads/0f8e2c1a-5b7d-4e3f-9a1b-2c3d4e5f6a7b?fileName=..%2F..%2Fevil%3A1%3F.png&offset=0&totalSize=4", "abcd")
        // The new media id from the stub's upload answer.
        val id = JSONObject(answer).getJSONObject("media").getLong("id")
        val base = NativeApiOrigin.baseFor(PRIMARY)
        val token = JSONObject(StubBackend.sessionJson("alice")).getString("accessToken")
        val out = ByteArrayOutputStream()
        // Ids 1 and 2 already exist in the stub; the new id has the unsafe name.
        NativeGalleryActions.archive(base, listOf(1, 2, id), token, "", out)
        val entries = ZipInputStream(out.toByteArray().inputStream()).use { generateSequence { it.nextEntry?.name }.toList() }
        // Each entry is "id-name"; the path parts are dropped and ':' and '?' become '_'.
        assertEquals(listOf("1-sunrise.png", "2-warmup.mp4", "$id-evil_1_.png"), entries)
        val saved = mutableListOf<String>()
        // A single download passes the cleaned name, without the id prefix, and the media type.
        listOf(1L, 2L, id).forEach { NativeGalleryActions.media(base, it, token, "") { name, type, _, _ -> saved += "$name $type" } }
        assertEquals(listOf("sunrise.png image/png", "warmup.mp4 video/mp4", "evil_1_.png image/png"), saved)
        // A missing id makes the whole archive fail with IllegalStateException.
        assertTrue(runCatching { NativeGalleryActions.archive(base, listOf(1, 99), token, "", ByteArrayOutputStream()) }.exceptionOrNull() is IllegalStateException)
    }
}
