/*
 * Exercises the bridge's content jobs after a signed-in launch: messenger requests, image and
 * chunked chat uploads, the queued chat sender, gallery uploads and downloads, media caching,
 * strength records, schedule sign-ups and news. Each call returns true when the bridge accepts it,
 * and the result later reaches the page function named in its last argument, which reply and
 * callback collect. Refused input returns false and produces no callback. Outcomes are checked in
 * the callback JSON and also by asking StubBackend directly as the signed-in user, which bypasses
 * the app.
 */
package ru.weldaro.app

import android.net.Uri
import android.provider.MediaStore.MediaColumns.RELATIVE_PATH
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.zip.ZipInputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ru.weldaro.app.nativeui.NativeGalleryActions
import ru.weldaro.stubs.StubBackend

/** Messenger, chat, gallery and content jobs, each run through the bridge MainActivity registers, signed in as alice against the stub backend. */
class MessengerAndContentTest : AppTest() {
    private val png = "iVBORw0KGgpmYWtlLWltYWdl" // the 8-byte PNG signature + "fake-image"

    private fun signedIn() {
        launch()
        signIn()
    }

    /** Asserts the bridge accepted the call and returns what the page function [name] got. */
    private fun reply(name: String, accepted: Boolean): JSONObject {
        assertTrue(accepted)
        return callback(name)
    }

    /**
     * Request-style calls carry the server response as a string under "body", which is parsed
     * again here.
     */
    private fun body(reply: JSONObject) = JSONObject(reply.getString("body"))
    /**
     * Typed load and save calls put their parsed result under "data" instead.
     */
    private fun data(reply: JSONObject) = reply.getJSONObject("data")
    /**
     * asUser returns a pair whose second element is the response text.
     */
    private fun asAlice(method: String, path: String) = JSONObject(StubBackend.asUser("alice", method, path, null).second)

    @Test
    fun messengerRequestOnWhiteListedPathReturnsIdStatusBody() {
        signedIn()
        val sent = reply("m1", bridge.requestAutonomousMessenger("1", "/api/v1/chat/rooms/1/messages", "POST", """{"text":"Привет","clientMessageId":"d1"}""", "m1"))
        // The id echoes request id "1", the status is 201, clientMessageId round-trips and the
        // message is stored for user id 1.
        assertEquals("1 201 d1 1", "${sent["id"]} ${sent["status"]} ${body(sent)["clientMessageId"]} ${body(sent)["userId"]}")
        val page = reply("m2", bridge.requestAutonomousMessenger("2", "/api/v1/chat/rooms/1/messages?limit=1", "GET", "", "m2"))
        assertEquals("Привет", body(page).getJSONArray("items").getJSONObject(0).getJSONObject("body")["text"])
        // A path outside the messenger routes is refused at the bridge, so no callback follows.
        assertFalse(bridge.requestAutonomousMessenger("3", "/api/v1/auth/me", "GET", "", "m3"))
    }

    @Test
    fun uploadsMessageImageToChatAndProgressPhotoToPhotos() {
        signedIn()
        val chat = reply("u1", bridge.uploadAutonomousMessageImage("1", "a.png", "image/png", png, "u1"))
        val photo = reply("u2", bridge.uploadAutonomousProgressPhoto("2", "b.png", "image/png", png, "u2"))
        // Both uploads report 18 bytes, the size of the test image; the ids are the request ids 1
        // and 2.
        assertEquals("1 200 18 2 200 18", listOf(chat, photo).joinToString(" ") { "${it["id"]} ${it["status"]} ${body(it)["sizeBytes"]}" })
        // The folder query parameter is read off each logged upload request: the message image
        // goes to chat and the progress photo to photos, in that order.
        assertEquals(listOf("chat", "photos"), StubBackend.requests.filter { "/upload/image" in it }.map { it.substringAfter("folder=").substringBefore(' ') })
        // A payload that is not base64 is rejected before any request, so the bridge returns
        // false.
        assertFalse(bridge.uploadAutonomousMessageImage("3", "a.png", "image/png", "x", "u3")) // not base64
    }

    @Test
    fun uploadsChatMediaInChunksCancelsAndClosesOnDestroy() {
        signedIn()
        // Each chunk gets a request id and callback name built from op and offset; for example, op
        // "a" at offset 6 uses "a6" and "ca6". The total size is always 11 bytes.
        fun chunk(op: String, offset: Long, data: String) =
            reply("c$op$offset", bridge.uploadAutonomousChatMedia("$op$offset", op, 1, "hello.txt", "text/plain", "file", 11, offset, data, "c$op$offset"))
        // A partial chunk answers only with the next offset, 6 here.
        assertEquals("""{"offset":6}""", chunk("a", 0, "aGVsbG8g").getString("body"))
        // The chunk at offset 6 completes the 11 bytes, and the answer holds the URL of the stored
        // file, which the backend then serves as the joined text.
        val url = body(chunk("a", 6, "d29ybGQ=")).getString("url")
        assertEquals("hello world", StubBackend.asUser("alice", "GET", URL(url).path, null).second)
        chunk("b", 0, "aGVsbG8g")
        bridge.cancelAutonomousChatMedia("b")
        // After the cancel, upload "b" no longer accepts chunks, so its next chunk gets 409.
        assertEquals(409, chunk("b", 6, "d29ybGQ=").getInt("status"))
        chunk("c", 0, "aGVsbG8g")
        val parts = File(activity.cacheDir, "chat_uploads")
        // Unfinished upload "c" leaves exactly one part file in cache/chat_uploads; destroying the
        // activity must delete it.
        assertEquals(1, parts.listFiles()!!.size)
        controller.pause().stop().destroy()
        assertEquals(0, parts.listFiles()!!.size)
    }

    @Test
    fun sendsChatMessagesThroughQueueWithLocalImageUploaded() {
        signedIn()
        val text = reply("s1", bridge.sendAutonomousChatMessage(1, """{"text":"Из очереди","clientMessageId":"q-1","parentId":1}""", "s1"))
        val image = reply("s2", bridge.sendAutonomousChatMessage(2, """{"text":"С фото","image":{"name":"my photo.png","mime":"image/png","base64":"$png"}}""", "s2"))
        // Each send reports one message sent and none failed.
        assertEquals("""{"ok":true,"sent":1,"failed":0}""", text.toString())
        assertEquals(text.toString(), image.toString())
        // The last item in room 1 is the queued text, and its clientMessageId and parentId survive
        // the queue.
        val inRoom1 = asAlice("GET", "/api/v1/chat/rooms/1/messages").getJSONArray("items").let { it.getJSONObject(it.length() - 1) }
        assertEquals("q-1 1", "${inRoom1["clientMessageId"]} ${inRoom1["parentId"]}")
        val attachment = asAlice("GET", "/api/v1/chat/rooms/2/messages").getJSONArray("items").getJSONObject(0)
            .getJSONObject("body").getJSONArray("attachments").getJSONObject(0)
        // The local image is uploaded and attached as type img; the space in its file name comes
        // out as an underscore in the stored URL.
        assertEquals("img my_photo.png", "${attachment["type"]} ${attachment.getString("url").substringAfterLast('/')}")
        // The queue is empty once both sends have finished.
        assertEquals(0, JSONObject(bridge.getAccountSyncContext()).getInt("queued"))
    }

    @Test
    fun galleryRequestSendsBinaryChunksAndCancelStopsRequest() {
        signedIn()
        // The upload path carries totalSize 18, and the chunk offset is appended for each call.
        val path = "/api/v1/galleries/1/uploads/0f8e2c1a-5b7d-4e3f-9a1b-2c3d4e5f6a7b?fileName=new.png&totalSize=18&offset="
        // The first binary chunk is 8 bytes, so the server asks for offset 8 next.
        assertEquals(8, body(reply("g1", bridge.requestAutonomousGallery("1", path + 0, "PUT", "iVBORw0KGgo=", true, "g1"))).getInt("offset"))
        val done = reply("g2", bridge.requestAutonomousGallery("2", path + 8, "PUT", "ZmFrZS1pbWFnZQ==", true, "g2"))
        // The second chunk completes the 18 bytes; the answer is 201 with the created media
        // record.
        assertEquals("2 201 18", "${done["id"]} ${done["status"]} ${body(done).getJSONObject("media")["sizeBytes"]}")
        assertEquals(201, reply("g3", bridge.requestAutonomousGallery("3", "/api/v1/galleries/1/comments", "POST", """{"text":"Класс"}""", false, "g3")).getInt("status"))
        // A plain GET of an album is not an accepted gallery request.
        assertFalse(bridge.requestAutonomousGallery("4", "/api/v1/galleries/1", "GET", "", false, "g4"))
        // A request still waiting for its answer ends (599) when the page cancels its id.
        val arrived = CountDownLatch(1)
        val release = CountDownLatch(1)
        // Port 0 takes a free port; the handler signals arrival and then blocks until release, so
        // the request stays open.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            executor = Executors.newCachedThreadPool()
            createContext("/") { arrived.countDown(); release.await(); it.close() }
            start()
        }
        try {
            // Called directly rather than through the bridge so the result pair can be read; its
            // first element is the status.
            val slow = FutureTask { NativeGalleryActions.request("slow", "http://127.0.0.1:${server.address.port}/", "GET", null, false, "", "") }
            Thread(slow).start()
            assertTrue(arrived.await(10, TimeUnit.SECONDS))
            // Cancelling with the same id "slow" ends the blocked call with 599 instead of leaving
            // it waiting on the server.
            bridge.cancelAutonomousGalleryRequest("slow")
            assertEquals(599, slow.get(10, TimeUnit.SECONDS).first)
        } finally {
            // Released in finally so the handler thread ends and the server can stop even when an
            // assertion fails.
            release.countDown()
            server.stop(0)
        }
    }

    @Test
    fun zipsMediaIntoDownloadsAndSavesThemToPicturesAndMovies() {
        signedIn()
        // Streams are registered for the three MediaStore URIs the inserts are expected to
        // receive: the zip under downloads, then an image and a video.
        val streams = listOf("downloads/1", "images/media/2", "video/media/3").associateWith { ByteArrayOutputStream() }
        val resolver = shadowOf(activity.contentResolver)
        streams.forEach { (path, out) -> resolver.registerOutputStream(Uri.parse("content://media/external/$path"), out) }
        val zip = reply("z", bridge.downloadAutonomousGallery("[1,2]", "z"))
        assertTrue(zip.getString("file").matches(Regex("weldaro-gallery-[0-9]+\\.zip")))
        // Entry names are read in order; generateSequence stops at the first null entry.
        val entries = ZipInputStream(streams.getValue("downloads/1").toByteArray().inputStream()).use { generateSequence { it.nextEntry?.name }.toList() }
        // Each entry name carries its media id as a prefix.
        assertEquals(listOf("1-sunrise.png", "2-warmup.mp4"), entries)
        assertEquals("""["sunrise.png","warmup.mp4"]""", reply("s", bridge.saveAutonomousGalleryMedia("[1,2]", "s")).getJSONArray("saved").toString())
        // Three inserts in order: the zip into Download, the image into Pictures and the video
        // into Movies.
        assertEquals(listOf("Download", "Pictures", "Movies"), resolver.insertStatements.map { it.contentValues.getAsString(RELATIVE_PATH) })
        // The video stream received 40 bytes.
        assertEquals(40, streams.getValue("video/media/3").size())
        // An empty array and an empty string must both be refused; with ||, the second call runs
        // only if the first returned false.
        assertFalse(bridge.downloadAutonomousGallery("[]", "z2") || bridge.saveAutonomousGalleryMedia("", "s2"))
    }

    @Test
    fun loadsAlbumWithItsMedia() {
        signedIn()
        val album = data(reply("a", bridge.loadAutonomousGallery(1, "a")))
        // The album title and the item count are joined; this album has 2 items.
        assertEquals("Тренировки 2", "${album.getJSONObject("album")["title"]} ${album.getJSONArray("items").length()}")
    }

    @Test
    fun cachesMediaIntoCacheDirAndReportsItsPath() {
        signedIn()
        // The callback data is the absolute path of the cached file.
        val file = File(reply("c", bridge.cacheAutonomousMedia("/api/v1/galleries/media/1/file", "c")).getString("data"))
        assertEquals(File(activity.cacheDir, "media"), file.parentFile)
        // The file size equals the sizeBytes the backend lists for the album's first item.
        assertEquals(asAlice("GET", "/api/v1/galleries/1").getJSONArray("items").getJSONObject(0).getLong("sizeBytes"), file.length())
        // An unknown media id gives the backend's 404 in the callback rather than a false return.
        assertEquals(404, reply("c2", bridge.cacheAutonomousMedia("/api/v1/galleries/media/99/file", "c2")).getInt("status"))
        // An absolute URL to another host is refused outright.
        assertFalse(bridge.cacheAutonomousMedia("https://xn--73-dlchgafpc3c.xn--p1ai/api/v1/galleries/media/1/file", "c3"))
    }

    @Test
    fun savesOwnAndTraineeRecordsAndDeletesOne() {
        signedIn()
        val own = data(reply("r1", bridge.saveAutonomousStrengthRecord("""{"exercise":"Жим","weightKg":80,"reps":5}""", "r1"))).getJSONObject("record")
        val trainee = data(reply("r2", bridge.saveAutonomousTraineeStrengthRecord(2, """{"exercise":"Тяга","weightKg":120,"reps":3}""", "r2"))).getJSONObject("record")
        // A record saved for trainee 2 belongs to user 2 but lists user 1 as its creator.
        assertEquals("2 1", "${trainee["userId"]} ${trainee["createdBy"]}")
        assertTrue(reply("r3", bridge.deleteAutonomousStrengthRecord(1, "r3")).getBoolean("ok"))
        // After the delete, the list for /me holds only the id of the own record.
        assertEquals("[${own["id"]}]", asAlice("GET", "/api/v1/strength/records/me").getJSONArray("items").let { a -> List(a.length()) { a.getJSONObject(it)["id"] } }.toString())
    }

    @Test
    fun signsUpAndCancelsWithClientOperationId() {
        signedIn()
        // For sign-up, clientOperationId travels inside the JSON body, while cancel takes it as a
        // separate argument.
        assertTrue(data(reply("p1", bridge.signUpAutonomousSchedule(1, """{"clientOperationId":"op-1"}""", "p1"))).getBoolean("signedUp"))
        val cancelled = data(reply("p2", bridge.cancelAutonomousSchedule(1, "op-2", "p2")))
        // Cancel echoes its operation id along with signedUp false.
        assertEquals("false op-2", "${cancelled["signedUp"]} ${cancelled["clientOperationId"]}")
        // Signing up for schedule 2 fails with 409 in the stub data.
        assertEquals(409, reply("p3", bridge.signUpAutonomousSchedule(2, """{"clientOperationId":"op-3"}""", "p3")).getInt("status"))
    }

    @Test
    fun loadsNewsReactsAndComments() {
        signedIn()
        // The news detail is looked up by slug and returns post id 1.
        assertEquals(1, data(reply("n1", bridge.loadAutonomousNewsDetail("club-opening", "n1"))).getJSONObject("post").getInt("id"))
        // The toggle returns the reaction that is now set.
        assertEquals("fire", data(reply("n2", bridge.toggleAutonomousNewsReaction(1, "fire", "n2")))["reaction"])
        assertTrue(reply("n3", bridge.sendAutonomousNewsComment(1, """{"text":"Приду"}""", "n3")).getBoolean("ok"))
        val comments = data(reply("n4", bridge.loadAutonomousNewsComments(1, "n4"))).getJSONArray("items")
        // The new comment is the last one in the list.
        assertEquals("Приду", comments.getJSONObject(comments.length() - 1)["text"])
    }
}
