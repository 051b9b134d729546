/*
 * Keeps outgoing room and private messages in an encrypted list in shared preferences until they
 * can be sent, and stores attachment bytes as files in a private directory. enqueue and
 * enqueueWithLocalAttachment add entries under the object lock. drain takes a snapshot, uploads
 * any stored files, sends each message through NativeApiClient, and then writes back only the
 * failed entries plus any added in the meantime. Every access to the stored list goes through read
 * and write, and each call to them holds the object lock.
 */
package ru.weldaro.app.nativeui

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class NativeMessageQueue(context: Context) {
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val secureStore = NativeSessionStore(appContext)
    private val attachmentDir = File(appContext.filesDir, "native_message_queue").apply { mkdirs() }

    @Synchronized
    fun enqueue(message: NativeQueuedMessage): Boolean {
        val items = read()
        // clientMessageId is the dedup key, so a second enqueue with the same id returns false and
        // leaves the stored entry as it was.
        if (items.any { it.clientMessageId == message.clientMessageId }) return false
        write(items + message)
        return true
    }

    @Synchronized
    fun enqueueWithLocalAttachment(
        message: NativeQueuedMessage,
        fileName: String,
        mimeType: String,
        bytes: ByteArray,
    ): Boolean {
        // The cap is 10 * 1024 * 1024 = 10,485,760 bytes. Empty or larger payloads are rejected
        // before anything is written to disk.
        if (bytes.isEmpty() || bytes.size > 10 * 1024 * 1024) return false
        // Every character other than letters, digits, dot, underscore and hyphen becomes an
        // underscore, so "my photo(1).jpg" becomes "my_photo_1_.jpg".
        val safeName = fileName.replace(Regex("[^A-Za-z0-9._-]"), "_")
        val file = File(attachmentDir, "${message.clientMessageId}_$safeName")
        file.writeBytes(bytes)
        // Every attachment of the message is pointed at this one written file, with the sanitized
        // name and the given MIME type.
        val local = message.attachments.map {
            it.copy(localPath = file.absolutePath, fileName = safeName, mimeType = mimeType)
        }
        // The nested enqueue re-enters the same monitor, which a JVM synchronized method allows on
        // the same thread.
        return enqueue(message.copy(attachments = local))
    }

    @Synchronized
    fun pendingCount(): Int = read().size

    /**
     * The method is not synchronized, so the uploads and sends run without holding the lock and
     * enqueue can proceed meanwhile. callback runs on the calling thread after the queue is
     * stored.
     */
    fun drain(accessToken: String, client: NativeApiClient, callback: (sent: Int, failed: Int) -> Unit) {
        val snapshot = synchronized(this) { read() }
        if (snapshot.isEmpty()) {
            callback(0, 0)
            return
        }
        val failedItems = mutableListOf<NativeQueuedMessage>()
        var sent = 0
        for (message in snapshot) {
            // null means a stored file was missing or unreadable, or an upload failed. The message
            // is then kept in its original form.
            val attachments = resolveAttachments(accessToken, client, message)
            if (attachments == null) {
                failedItems += message
                continue
            }
            val api = attachments.map { NativeAttachment(it.type, it.url, it.label) }
            // Any targetType other than TARGET_ROOM goes out as a private message, and parentId is
            // passed only for rooms.
            val result = if (message.targetType == TARGET_ROOM) {
                client.sendChatMessage(
                    accessToken,
                    message.targetId,
                    message.text,
                    message.clientMessageId,
                    message.parentId,
                    api,
                )
            } else {
                client.sendPrivateMessage(accessToken, message.targetId, message.text, message.clientMessageId, api)
            }
            if (result is NativeApiResult.Success) {
                sent += 1
            } else {
                // The failed entry keeps the uploaded URLs with cleared local paths, so a later
                // drain does not upload those files again.
                failedItems += message.copy(attachments = attachments)
            }
            // Uploaded attachments no longer carry a local path, so remove the files of the original entries.
            message.attachments.forEach { it.localPath?.let { path -> File(path).delete() } }
        }
        // The stored queue becomes the failed messages and those enqueued during the drain. Sent
        // ones drop out.
        synchronized(this) {
            // For example, with snapshot [A, B, C] where B fails and D was enqueued during the
            // drain, the stored list becomes [B, D], with failed items first.
            write(failedItems + read().filter { item -> snapshot.none { it.clientMessageId == item.clientMessageId } })
        }
        callback(sent, failedItems.size)
    }

    /**
     * Uploading is all or nothing per message: the first missing file or failed upload returns
     * null for the whole message.
     */
    private fun resolveAttachments(
        accessToken: String,
        client: NativeApiClient,
        message: NativeQueuedMessage,
    ): List<NativeQueuedAttachment>? {
        val out = mutableListOf<NativeQueuedAttachment>()
        for (attachment in message.attachments) {
            val path = attachment.localPath
            // Entries without a local path already have their URL, or have nothing to upload, and
            // pass through unchanged.
            if (path.isNullOrBlank()) {
                out += attachment
                continue
            }
            val file = File(path)
            if (!file.isFile) return null
            val bytes = runCatching { file.readBytes() }.getOrNull() ?: return null
            val result = client.uploadImage(
                accessToken,
                attachment.fileName ?: file.name,
                attachment.mimeType ?: "image/jpeg",
                bytes,
            )
            if (result !is NativeApiResult.Success) return null
            out += attachment.copy(url = result.value.url, localPath = null)
        }
        return out
    }

    /**
     * A missing value, failed decryption or non-array JSON all read as an empty queue, so the next
     * write replaces whatever was stored.
     */
    private fun read(): List<NativeQueuedMessage> {
        val encrypted = prefs.getString(KEY_DATA, null) ?: return emptyList()
        val json = secureStore.decrypt(encrypted) ?: return emptyList()
        val array = runCatching { JSONArray(json) }.getOrNull() ?: return emptyList()
        return buildList {
            // An element that is not an object is parsed from an empty JSONObject instead of being
            // skipped.
            for (index in 0 until array.length()) add(NativeQueuedMessage.fromJson(array.optJSONObject(index) ?: JSONObject()))
        }
    }

    private fun write(items: List<NativeQueuedMessage>) {
        val array = JSONArray()
        items.forEach { array.put(it.toJson()) }
        // apply() updates the in-memory preferences at once and writes to disk asynchronously.
        prefs.edit().putString(KEY_DATA, secureStore.encrypt(array.toString())).apply()
    }

    companion object {
        const val TARGET_ROOM = "room"
        const val TARGET_PRIVATE = "private"
        private const val PREFS = "dvizhenie73_native_message_queue"
        private const val KEY_DATA = "encrypted_queue"
    }
}
