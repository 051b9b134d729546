/*
 * Decides whether the native UI may send a given HTTP method to a given relative API path, and
 * uploads images as multipart form data. The object holds no state: every regex and set is rebuilt
 * on each call. `allowed` runs two ordered `when` blocks. The first settles routes with their own
 * query rules and screens the query string of every other route. The second matches the path
 * against a fixed table of routes and decides the method. `uploadImage` checks its input locally,
 * posts the file and returns the HTTP status paired with the response body text.
 */
package ru.weldaro.app.nativeui

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLDecoder
import java.util.UUID

object NativeMessengerRequests {
    /**
     * Returns true only when some branch explicitly accepts the pair; anything unmatched falls to
     * `else` and is refused. Matching runs on the raw (still percent-encoded) path and query, so
     * patterns see exactly the characters that would be sent.
     */
    fun allowed(method: String, path: String): Boolean {
        // A string that `java.net.URI` cannot parse, such as one containing a space like
        // "/api/v1/x y", throws; `runCatching` turns that into a refusal instead of an exception.
        val uri = runCatching { URI(path) }.getOrNull() ?: return false
        if (uri.isAbsolute || uri.rawAuthority != null || uri.rawFragment != null) return false
        // A missing path or query becomes empty, so the `isEmpty()` checks below treat "no query"
        // and an empty query the same way.
        val routePath = uri.rawPath.orEmpty()
        val query = uri.rawQuery.orEmpty()
        val outdoorSettingsRe = Regex("^/api/v1/outdoor-publishing/settings$")
        val outdoorJobsRe = Regex("^/api/v1/outdoor-publishing/jobs$")
        // The id must be a positive decimal with no leading zero: "/jobs/12/retry" matches, while
        // "/jobs/0/retry" and "/jobs/012/retry" do not.
        val outdoorRetryRe = Regex("^/api/v1/outdoor-publishing/jobs/[1-9][0-9]*/retry$")
        // The branches for the outdoor routes and for upload-users return a final answer here. For
        // any other route with a query, the query branch only refuses or falls through, and the
        // route and method are then decided by the second `when`. A route with no query skips this
        // block entirely.
        when {
            // Settings can be read or replaced, but never with a query attached.
            outdoorSettingsRe.matches(routePath) -> return method in setOf("GET", "PUT") && query.isEmpty()
            outdoorJobsRe.matches(routePath) -> return method == "GET" && query.isEmpty()
            outdoorRetryRe.matches(routePath) -> return method == "POST" && query.isEmpty()
            // The upload-users listing is GET only, with an optional query of at most three
            // key=value parameters.
            routePath == "/api/v1/galleries/admin/upload-users" -> {
                if (method != "GET") return false
                if (query.isEmpty()) return true
                val parts = query.split(*charArrayOf())
                if (parts.size > 3) return false
                // `require` throws for a part without a value, and `URLDecoder.decode` throws on a
                // malformed escape such as "%zz"; `runCatching` maps both to a refusal. Values are
                // decoded before the checks below.
                val params = runCatching {
                    parts.map { part ->
                        val pair = part.split(*charArrayOf(), limit = 2)
                        require(pair.size == 2)
                        pair[0] to URLDecoder.decode(pair[1], "UTF-8")
                    }.toMap()
                }.getOrNull() ?: return false
                // `toMap` keeps only the last value of a repeated key, so comparing the map size
                // with the part count refuses duplicates. limit must parse to an Int from 1 to
                // 100: "limit=0" and "limit=abc" fail, because null is not in the range. userId
                // must parse to an Int above zero: a non-numeric value becomes 0, and both it and
                // "userId=-3" fail.
                return params.size == parts.size &&
                    params.keys.all { it in setOf("", "limit", "userId") } &&
                    params[""].orEmpty().length <= 120 &&
                    (params["limit"] == null || params["limit"]?.toIntOrNull() in 1..100) &&
                    (params["userId"] == null || (params["userId"]?.toIntOrNull() ?: 0) > 0)
            }
            // Any other query may only carry whitelisted parameters.
            query.isNotEmpty() -> {
                // A story feed filtered by user is exempt from the generic parameter list. It must
                // be exactly one "userId=<positive id>" pair; the second block checks it again at
                // the `/api/v1/stories` branch.
                val storyUserQuery = routePath == "/api/v1/stories" &&
                    Regex("^userId=[1-9][0-9]*$").matches(query)
                val parts = query.split(*charArrayOf())
                // Every part has to be one listed parameter name, an equals sign and a non-empty
                // value of URL-safe or percent-encoded characters, at most 2000 characters per
                // part. Passing this only lets the request continue; the route branch below can
                // still refuse a query.
                if (!storyUserQuery && !parts.all {
                        Regex("^(group|unread|limit|beforeId|markRead|scope|action|callId|lastId|user|category|q|role|offset|sort|tag|page|pageSize|status|includeInactive|archive|all)=[a-zA-Z0-9%_.!~*'()+-]+$").matches(it) && it.length <= 2000
                    }) return false
            }
        }
        // Interpolated into the patterns below, so every numeric id segment has to be a positive
        // number without a leading zero.
        val positiveId = """[1-9][0-9]*"""
        // Branches are tried top to bottom and the first match returns. A path that fits several
        // patterns is therefore decided by the earliest one, including the method check inside it.
        when {
            routePath in setOf("/api/v1/stories/archive", "/api/v1/stories/mentions/friends") -> return method == "GET" && query.isEmpty()
            Regex("^/api/v1/stories/archive/$positiveId/publish$").matches(routePath) -> return method == "POST" && query.isEmpty()
            Regex("^/api/v1/stories/$positiveId/mention$").matches(routePath) -> return method == "POST" && query.isEmpty()
            // The method test is part of the condition. A PUT on a numeric id ends here, while a
            // GET on the same numeric path is not taken by this branch and reaches the next one.
            Regex("^/api/v1/(measurements|body-compositions)/[1-9][0-9]*$").matches(routePath) && method == "PUT" -> return query.isEmpty()
            Regex("^/api/v1/(measurements|body-compositions)/[a-zA-Z0-9_%.-]{1,240}$").matches(routePath) &&
                !Regex("").containsMatchIn(routePath) -> {
                // Reject dot segments as the last path element.
                val fileName = uri.path.substringAfterLast('/')
                if (fileName in setOf(".", "..")) return false
                return method == "GET" && query.isEmpty()
            }
            routePath == "/api/v1/stories/following" -> return method == "GET" && query.isEmpty()
            Regex("^/api/v1/(stories|reels)/$positiveId/friend-likes$").matches(routePath) -> return method == "GET" && query.isEmpty()
            routePath == "/api/v1/trainers/actions" -> return method == "POST" && query.isEmpty()
            Regex("^/api/v1/trainers/[a-zA-Z0-9-]{1,100}$").matches(routePath) -> return method == "GET" && query.isEmpty()
            routePath == "/api/v1/social/friend-requests/count" -> return method == "GET" && query.isEmpty()
            routePath == "/api/v1/stories/preferences" -> return method in setOf("GET", "PUT") && query.isEmpty()
            Regex("^/api/v1/stories/$positiveId/like$").matches(routePath) -> return method == "PUT" && query.isEmpty()
            Regex("^/api/v1/stories/$positiveId/repost$").matches(routePath) -> return method == "POST" && query.isEmpty()
            // Comments can be posted without a query, or fetched either whole or before a given
            // id. beforeId allows 1 to 18 digits, which keeps it below the upper bound of a Kotlin
            // Long.
            Regex("^/api/v1/stories/$positiveId/comments$").matches(routePath) ->
                return (method == "POST" && query.isEmpty()) ||
                    (method == "GET" && (query.isEmpty() || Regex("^beforeId=[1-9][0-9]{0,17}$").matches(query)))
            Regex("^/api/v1/stories/$positiveId/comments/$positiveId/like$").matches(routePath) -> return method == "PUT" && query.isEmpty()
            Regex("^/api/v1/stories/$positiveId/comments/$positiveId$").matches(routePath) -> return method == "DELETE" && query.isEmpty()
            routePath in setOf("/api/v1/measurements", "/api/v1/body-compositions", "/api/v1/photos") -> return method == "POST" && query.isEmpty()
            routePath == "/api/v1/community/rewards/refresh" -> return method == "POST" && query.isEmpty()
            routePath == "/api/v1/community/rewards/selected" -> return method == "PUT" && query.isEmpty()
            Regex("^/api/v1/community/rewards/profile/$positiveId/selected$").matches(routePath) -> return method == "GET" && query.isEmpty()
            routePath == "/api/v1/strength/catalog" -> return method == "GET" && query.isEmpty()
            routePath == "/api/v1/strength/records" -> return method == "POST" && query.isEmpty()
            Regex("^/api/v1/strength/records/$positiveId$").matches(routePath) -> return method in setOf("PUT", "DELETE") && query.isEmpty()
            Regex("^/api/v1/strength/admin/records/$positiveId$").matches(routePath) -> return method == "POST" && query.isEmpty()
            Regex("^/api/v1/strength/records/[a-zA-Z0-9_%.-]{1,240}$").matches(routePath) &&
                !Regex("").containsMatchIn(routePath) -> {
                // The file name comes from the decoded path, so a percent-encoded "%2E%2E" counts
                // as ".." here and is refused.
                val fileName = uri.path.substringAfterLast('/')
                if (fileName in setOf(".", "..")) return false
                return method == "GET" && query.isEmpty()
            }
            // This branch does not require an empty query, so any query that survived the first
            // block's parameter screen is accepted with GET.
            routePath == "/api/v1/auth/captcha-config" -> return method == "GET"

            // Accepts the plain feed or the single userId filter that the first block let through.
            // Other methods on this path, or other queries, fall to later branches.
            routePath == "/api/v1/stories" && method == "GET" && (query.isEmpty() || Regex("^userId=$positiveId$").matches(query)) -> return true
            // Because `if` is the right operand of `==`, "/stories/5/seen" requires POST and
            // "/stories/5/viewers" requires GET, both with no query.
            Regex("^/api/v1/stories/$positiveId/(seen|viewers)$").matches(routePath) -> return query.isEmpty() && method == if (routePath.endsWith("/seen")) "POST" else "GET"
            Regex("^/api/v1/stories/$positiveId$").matches(routePath) -> return method in setOf("GET", "DELETE") && query.isEmpty()
            // The upload id is any 36 characters of hex digits and hyphens. The hyphen positions
            // are not checked, unlike the backup operation id further down.
            Regex("^/api/v1/stories/uploads/[a-fA-F0-9-]{36}/publish$").matches(routePath) -> return method == "POST" && query.isEmpty()
            Regex("^/api/v1/stories/uploads/[a-fA-F0-9-]{36}$").matches(routePath) -> return method == "DELETE" && query.isEmpty()
            Regex("^/api/v1/people/$positiveId/avatar$").matches(routePath) -> return method == "GET" && query.isEmpty()
            routePath == "/api/v1/profile/avatars" -> return method == "GET" && query.isEmpty()
            routePath == "/api/v1/profile/status" -> return method in setOf("GET", "PUT") && query.isEmpty()
            // Only uppercase hex, exactly 64 characters, matches; a lowercase hash is refused.
            Regex("^/api/v1/profile/avatars/[A-F0-9]{64}/select$").matches(routePath) -> return method == "POST" && query.isEmpty()
            Regex("^/api/v1/profile/avatars/[A-F0-9]{64}$").matches(routePath) -> return method == "DELETE" && query.isEmpty()
            // GET may carry a screened query, while POST must have none.
            routePath == "/api/v1/recommended" -> return method in setOf("GET", "POST") && (method == "GET" || query.isEmpty())
            Regex("^/api/v1/recommended/$positiveId$").matches(routePath) -> return method in setOf("GET", "PATCH") && query.isEmpty()
            Regex("^/api/v1/recommended/$positiveId/comments$").matches(routePath) -> return method == "POST" && query.isEmpty()
            Regex("^/api/v1/recommended/$positiveId/comments/$positiveId$").matches(routePath) -> return method in setOf("PATCH", "DELETE") && query.isEmpty()
            Regex("^/api/v1/recommended/$positiveId/comments/$positiveId/like$").matches(routePath) -> return method == "POST" && query.isEmpty()
            routePath == "/api/v1/admin/news-categories" -> return method in setOf("GET", "POST") && query.isEmpty()
            Regex("^/api/v1/admin/news-categories/$positiveId$").matches(routePath) -> return method == "PATCH" && query.isEmpty()
            routePath == "/api/v1/news/admin" -> return method == "GET" && query.isEmpty()
            Regex("^/api/v1/news/admin/$positiveId/category$").matches(routePath) -> return method == "PATCH" && query.isEmpty()
            routePath == "/api/v1/notifications" -> return method == "GET"
            routePath == "/api/v1/notification-preferences" -> return method in setOf("GET", "PUT") && query.isEmpty()
            routePath == "/api/v1/notifications/bulk" -> return method == "POST" && query.isEmpty()
            routePath == "/api/v1/app/reviews" -> return method in setOf("GET", "POST") && query.isEmpty()
            routePath == "/api/v1/app/polls" -> return method == "GET" && query.isEmpty()
            Regex("^/api/v1/app/polls/[1-9][0-9]*/vote$").matches(routePath) -> return method == "POST" && query.isEmpty()
            routePath == "/api/v1/app/news" -> return method == "GET"
            // The same file-name pattern and dot-segment guard as the measurements and photos
            // branches. For news, the next three numeric sub-routes are listed after it.
            Regex("^/api/v1/app/news/[a-zA-Z0-9_%.-]{1,240}$").matches(routePath) &&
                !Regex("").containsMatchIn(routePath) -> {
                val fileName = uri.path.substringAfterLast('/')
                if (fileName in setOf(".", "..")) return false
                return method == "GET" && query.isEmpty()
            }
            Regex("^/api/v1/app/news/[1-9][0-9]*/comments$").matches(routePath) -> return method in setOf("GET", "POST") && query.isEmpty()
            Regex("^/api/v1/app/news/[1-9][0-9]*/reaction$").matches(routePath) -> return method == "POST" && query.isEmpty()
            Regex("^/api/v1/app/news/[1-9][0-9]*/comments/[1-9][0-9]*$").matches(routePath) -> return method == "DELETE" && query.isEmpty()

            (routePath == "/api/v1/chat/rooms" || routePath == "/api/v1/chat/rooms/catalog" || routePath == "/api/v1/private-messages/dialogs") -> return method == "GET"
            routePath.matches(Regex("^/api/v1/chat/rooms/[1-9][0-9]*/info$")) -> return method == "GET"
            routePath.matches(Regex("^/api/v1/chat/rooms/[1-9][0-9]*/participants$")) -> return method == "GET"
            routePath.matches(Regex("^/api/v1/chat/rooms/[1-9][0-9]*/messages/[1-9][0-9]*/pin$")) -> return method == "PUT"
            routePath.matches(Regex("^/api/v1/chat/rooms/[1-9][0-9]*/messages$")) -> return method in setOf("GET", "POST")
            routePath.matches(Regex("^/api/v1/chat/rooms/[1-9][0-9]*/messages/[1-9][0-9]*$")) -> return method in setOf("PATCH", "DELETE")
            routePath.matches(Regex("^/api/v1/chat/rooms/[1-9][0-9]*/messages/[1-9][0-9]*/reactions/toggle$")) -> return method == "POST"
            routePath.matches(Regex("^/api/v1/chat/rooms/[1-9][0-9]*/(join|leave|notify)$")) -> return method == "POST"
            routePath.matches(Regex("^/api/v1/private-messages/with/[1-9][0-9]*$")) -> return method == "GET"
            routePath.matches(Regex("^/api/v1/private-messages/with/[1-9][0-9]*/notifications$")) ->
                return method in setOf("GET", "PUT") && query.isEmpty()
            routePath.matches(Regex("^/api/v1/private-messages/with/[1-9][0-9]*/(send|mark-read)$")) -> return method == "POST"
            routePath.matches(Regex("^/api/v1/private-messages/[1-9][0-9]*/reactions/toggle$")) -> return method == "POST"
            routePath.matches(Regex("^/api/v1/private-messages/[1-9][0-9]*$")) -> return method in setOf("PATCH", "DELETE")
            routePath.matches(Regex("^/api/v1/chat/rooms/[1-9][0-9]*/messages/[1-9][0-9]*/transcript$")) ->
                return method == "POST" && query.isEmpty()
            routePath.matches(Regex("^/api/v1/private-messages/[1-9][0-9]*/transcript$")) ->
                return method == "POST" && query.isEmpty()
            (routePath == "/api/v1/people" || routePath == "/api/v1/people/profile") -> return method == "GET"
            routePath in setOf("/api/v1/site/contacts", "/api/v1/site/results", "/api/v1/site/home", "/api/v1/site/outdoor", "/api/v1/site/pricing", "/api/v1/site/team") ->
                return method == "GET" && query.isEmpty()
            routePath == "/api/v1/profile/sign-in-badge" ->
                return method in setOf("GET", "PUT") && query.isEmpty()
            Regex("^/api/v1/photos/$positiveId$").matches(routePath) -> return method == "PUT" && query.isEmpty()
            Regex("^/api/v1/photos/[a-zA-Z0-9_%.-]{1,240}$").matches(routePath) &&
                !Regex("").containsMatchIn(routePath) -> {
                val fileName = uri.path.substringAfterLast('/')
                if (fileName in setOf(".", "..")) return false
                return method == "GET" && query.isEmpty()
            }
            routePath.matches(Regex("^/api/v1/people/[1-9][0-9]*$")) -> return method == "GET"
            routePath.matches(Regex("^/api/v1/people/[1-9][0-9]*/block$")) -> return method == "PUT" && query.isEmpty()

            routePath.matches(Regex("^/api/v1/social/profile/[1-9][0-9]*$")) -> return method == "GET"
            routePath == "/api/v1/social/presence" -> return method == "POST"
            routePath == "/api/v1/social/friends" -> return method == "GET"
            routePath.matches(Regex("^/api/v1/social/friends/[1-9][0-9]*$")) -> return method == "POST"
            // The reel list and single numeric reels share one GET rule; the actions on a reel
            // below all require POST.
            routePath == "/api/v1/reels" || routePath.matches(Regex("^/api/v1/reels/[1-9][0-9]*$")) -> return method == "GET"
            routePath.matches(Regex("^/api/v1/reels/[1-9][0-9]*/(like|dislike|save|view|comment|edit|delete|comment-edit|comment-delete)$")) -> return method == "POST"
            routePath.matches(Regex("^/api/v1/reels/uploads/[a-fA-F0-9-]{36}/publish$")) -> return method == "POST"

            // The gallery administration routes that follow all refuse any query string.
            routePath.matches(Regex("^/api/v1/galleries/admin/users/[1-9][0-9]*/upload-policy$")) -> return method == "PUT" && query.isEmpty()
            routePath.matches(Regex("^/api/v1/galleries/admin/users/[1-9][0-9]*/approve-pending$")) -> return method == "POST" && query.isEmpty()
            routePath == "/api/v1/galleries/admin/pending" ||
                routePath == "/api/v1/galleries/admin/comments/pending" ||
                routePath == "/api/v1/galleries/admin/albums" -> return method == "GET" && query.isEmpty()
            routePath.matches(Regex("^/api/v1/galleries/admin/albums/[1-9][0-9]*$")) -> return method == "GET" && query.isEmpty()
            routePath.matches(Regex("^/api/v1/galleries/admin/albums/[1-9][0-9]*/media/delete$")) -> return method == "POST" && query.isEmpty()
            routePath.matches(Regex("^/api/v1/galleries/admin/(media|comments)/[1-9][0-9]*/moderate$")) -> return method == "PUT" && query.isEmpty()
            routePath.matches(Regex("^/api/v1/galleries/admin/albums/[1-9][0-9]*/import$")) -> return method == "POST" && query.isEmpty()
            routePath == "/api/v1/galleries" -> return method == "POST" && query.isEmpty()
            Regex("^/api/v1/galleries/$positiveId$").matches(routePath) ->
                return method in setOf("PATCH", "DELETE") && query.isEmpty()
            routePath == "/api/v1/site/reviews" -> return method in setOf("GET", "POST") && query.isEmpty()
            routePath.matches(Regex("^/api/v1/site/reviews/[1-9][0-9]*/like$")) -> return method == "POST" && query.isEmpty()
            // Admin review and team lists can be read with a screened query, but new entries are
            // created only by a POST with no query.
            routePath in setOf("/api/v1/admin/reviews", "/api/v1/admin/team-members") -> return method == "GET" || (method == "POST" && query.isEmpty())
            routePath.matches(Regex("^/api/v1/admin/(reviews|team-members)/[1-9][0-9]*$")) -> return method in setOf("PATCH", "DELETE") && query.isEmpty()
            // The backup list needs a query, and only the exact strings "limit=1" or "limit=500"
            // match. An empty query, or "limit=50", is refused.
            routePath == "/api/v1/admin/backups" -> return method == "GET" && query.matches(Regex("^limit=(1|500)$"))
            routePath == "/api/v1/admin/backups/workspace" -> return method == "GET" && query.isEmpty()
            routePath == "/api/v1/admin/backups/settings" -> return method == "PATCH" && query.isEmpty()
            routePath in setOf("/api/v1/admin/backups/register", "/api/v1/admin/backups/run-now", "/api/v1/admin/backups/bulk/preview", "/api/v1/admin/backups/bulk/apply") ->
                return method == "POST" && query.isEmpty()
            // Unlike the upload ids above, this id must follow the 8-4-4-4-12 hex layout of a
            // UUID.
            Regex("^/api/v1/admin/backups/operations/[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}/complete$").matches(routePath) ->
                return method == "POST" && query.isEmpty()
            routePath == "/api/v1/admin/chat-rooms" -> return method in setOf("GET", "POST") && query.isEmpty()
            Regex("^/api/v1/admin/chat-rooms/[1-9][0-9]*$").matches(routePath) -> return method == "PATCH" && query.isEmpty()
            routePath == "/api/v1/admin/users" -> return method == "GET"
            // A single admin user can be read or patched, but only without a query.
            routePath.matches(Regex("^/api/v1/admin/users/[1-9][0-9]*$")) ->
                return (method in setOf("GET", "PATCH") && query.isEmpty())
            routePath.matches(Regex("^/api/v1/admin/users/[1-9][0-9]*/(ban|unban)$")) -> return method == "POST" && query.isEmpty()
            routePath == "/api/v1/admin/schedule-items" -> return method in setOf("GET", "POST") && query.isEmpty()
            routePath.matches(Regex("^/api/v1/admin/schedule-items/[1-9][0-9]*$")) -> return method in setOf("GET", "PATCH", "DELETE") && query.isEmpty()
            // The call list and call creation accept any query that passed the parameter screen.
            routePath == "/api/v1/calls" -> return method in setOf("GET", "POST")
            // The token route is accepted both with and without the "/api/v1" prefix, for POST
            // only.
            routePath == "/calls/livekit-token" || routePath == "/api/v1/calls/livekit-token" -> return method == "POST"
            else -> return false
        }
    }

    /**
     * Returns (HTTP status, response text). A malformed `base` makes `URL` throw before the try
     * block, which is how an IOException can leave the method. A `folder` other than the two
     * allowed values makes `require` throw IllegalArgumentException.
     */
    @Throws(IOException::class)
    fun uploadImage(base: String, token: String, cookie: String, fileName: String, mime: String, bytes: ByteArray, folder: String = "chat"): Pair<Int, String> {
        // Limiting `folder` to two fixed literals means its value can go straight into the query
        // string without encoding.
        require(folder == "chat" || folder == "photos")
        if (bytes.isEmpty() || bytes.size > 10 * 1024 * 1024 || !Regex("^image/[a-zA-Z0-9.+-]+$").matches(mime)) return 413 to ""
        // A random UUID with its hyphens removed adds 32 hex characters, so the boundary is very
        // unlikely to occur by chance inside the image bytes.
        val boundary = "----Dvizhenie73${UUID.randomUUID().toString().replace("-", "")}"
        val connection = (URL("${base.trimEnd(*charArrayOf())}/api/v1/upload/image?folder=$folder").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            // Connecting may take up to 12 seconds and each read up to 60 seconds, which leaves
            // time for the upload and the server's response.
            connectTimeout = 12_000
            readTimeout = 60_000
            // With redirects off, a 3xx response is returned as its own status, and the
            // Authorization and Cookie headers are not sent to another location.
            instanceFollowRedirects = false
            doOutput = true
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            // Each credential header is set only when its value is not blank, so an anonymous call
            // sends neither one.
            if (token.isNotBlank()) setRequestProperty("Authorization", "Bearer $token")
            if (cookie.isNotBlank()) setRequestProperty("Cookie", cookie)
        }
        return try {
            // The file name is cut to at most 180 characters before it goes into the
            // Content-Disposition header.
            val safeName = Regex("").replace(fileName, "_").take(180)
            // Writes a single form part named "file", then the raw bytes, then the closing
            // boundary. `use` closes the stream, which finishes the request body before the status
            // is read.
            connection.outputStream.use { out ->
                out.write("--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"$safeName\"\r\nContent-Type: $mime\r\n\r\n".toByteArray())
                out.write(bytes)
                out.write("\r\n--$boundary--\r\n".toByteArray())
            }
            // Reading `responseCode` waits for the server's reply.
            val status = connection.responseCode
            (if (status in 200..299) connection.inputStream else connection.errorStream)?.bufferedReader()?.use { it.readText() }.orEmpty().let { status to it }
        } catch (e: Exception) { 599 to "" } finally { connection.disconnect() }
    }
}
