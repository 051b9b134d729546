// Stand-in for the app's own backend (the real one cannot be had), used by the tests and the console.
// One HTTPS server on 127.0.0.1:443 answers for every host name in stubs/hosts: the API origins,
// the site hosts (tiny HTML pages), and oauth.telegram.org (a plain sign-in service). All state is
// in memory (one Store, seeded from users.json and a few fixed rooms, albums, schedule items and news)
// and every route does its real work on it: signed, expiring access tokens, rotating refresh
// tokens, PKCE-bound one-time codes, calls, messages, uploads, ranges. reset() reseeds.
package ru.weldaro.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Security
import java.time.Instant
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.imageio.ImageIO
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

object StubBackend {
    const val PRIMARY_HOST = "xn--73-dlchgafpc3c.xn--p1ai"
    const val SITE_HOST = "app-host.example"
    const val TELEGRAM_HOST = "oauth.telegram.org"
    const val TELEGRAM_CLIENT_ID = "YOUR_TELEGRAM_CLIENT_ID"
    const val TELEGRAM_REDIRECT = "dvizhenie73://telegram-login"
    /** The Telegram account the stand-in sign-in service always signs in (linked to alice). */
    const val TELEGRAM_USER_ID = "7300001"

    // ---- settable from tests and the console; reset() restores these defaults ----
    @Volatile var updateVersionCode = 182
    @Volatile var accessTokenTtlSeconds = 900L
    /** Captcha per auth page; pages not listed answer enabled=false. */
    val captchaEnabled: MutableMap<String, Boolean> = ConcurrentHashMap(mapOf("login" to false, "register" to true))

    // ---- recorded events ----
    /** Every authenticated accept/reject that reached /api/v1/calls, e.g. "accept:1001", "reject:1001". */
    val callActions: List<String> get() = synchronized(lock) { s.callActions.toList() }
    /** Every request answered, "METHOD host path?query -> status" (asUser calls marked "asUser:"). */
    val requests: List<String> get() = synchronized(lock) { s.log.toList() }
    fun callStatus(callId: Long): String? = synchronized(lock) { s.calls[callId]?.let { it.expire(); it.status } }
    fun pushTokens(username: String): List<String> = synchronized(lock) {
        val id = s.byName(username)?.id ?: return emptyList()
        s.pushTokens.filterValues { it == id }.keys.toList()
    }
    fun userId(username: String): Int? = synchronized(lock) { s.byName(username)?.id }

    private val lock = Any()
    private var server: HttpsServer? = null
    private var executor: ExecutorService? = null
    private val random = SecureRandom()
    private val accessKey = ByteArray(32).also(random::nextBytes)
    private val telegramKey = ByteArray(32).also(random::nextBytes)

    /**
     * Robolectric may load this object once per sandbox (class loader) in one JVM: the running
     * server is known JVM-wide by its stopper, so the instance started last takes port 443 over.
     */
    private val stopper = Runnable { stop() }
    private const val STOPPER_KEY = "weldaro.stubBackend.stopper"

    @Synchronized fun start() {
        if (server != null) return
        (System.getProperties()[STOPPER_KEY] as? Runnable)?.takeIf { it !== stopper }?.run()
        val path = System.getProperty("javax.net.ssl.trustStore") ?: error("javax.net.ssl.trustStore is not set")
        val pass = (System.getProperty("javax.net.ssl.trustStorePassword") ?: "changeit").toCharArray()
        val keys = KeyStore.getInstance("JKS").apply { FileInputStream(path).use { load(it, pass) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, pass) }
        // Under Robolectric Conscrypt comes first and a SunJSSE server breaks (BUILD-NOTES).
        val tls = if (Security.getProvider("Conscrypt") != null) SSLContext.getInstance("TLS", "Conscrypt")
            else SSLContext.getInstance("TLS")
        tls.init(kmf.keyManagers, null, null)
        val port = System.getProperty("weldaro.stubPort")?.toIntOrNull() ?: 443
        val pool = Executors.newFixedThreadPool(6) { r -> Thread(r, "stub-backend").apply { isDaemon = true } }
        val srv = HttpsServer.create(InetSocketAddress(InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1)), port), 64)
        srv.httpsConfigurator = HttpsConfigurator(tls)
        srv.executor = pool
        srv.createContext("/") { serve(it) }
        srv.start()
        server = srv
        executor = pool
        System.getProperties()[STOPPER_KEY] = stopper
    }

    @Synchronized fun stop() {
        System.getProperties().remove(STOPPER_KEY, stopper)
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    fun reset() {
        synchronized(lock) { s = Store() }
        updateVersionCode = 182
        accessTokenTtlSeconds = 900L
        captchaEnabled.clear()
        captchaEnabled.putAll(mapOf("login" to false, "register" to true))
    }

    /** Runs one request against the store as the signed-in [username], without network. */
    fun asUser(username: String, method: String, path: String, json: String?): Pair<Int, String> {
        val id = synchronized(lock) { s.byName(username)?.id } ?: error("unknown user $username")
        val req = Req(method.uppercase(), PRIMARY_HOST, path.substringBefore('?'), path.substringAfter('?', "").ifEmpty { null },
            mapOf("content-type" to "application/json; charset=utf-8"), json?.toByteArray() ?: ByteArray(0), id)
        val res = dispatch(req)
        return res.status to String(res.body, Charsets.UTF_8)
    }

    /** A fresh session JSON (as login returns it) for [username], e.g. to seed the app's session store. */
    fun sessionJson(username: String, remember: Boolean = true): String = synchronized(lock) {
        issue(s.byName(username) ?: error("unknown user $username"), remember).toString()
    }

    // ================= model =================
    private class Req(val method: String, val host: String, val path: String, val rawQuery: String?,
                      val headers: Map<String, String>, val body: ByteArray, val asUser: Int?) {
        val query: Map<String, String> by lazy { form(rawQuery.orEmpty()) }
        fun header(name: String) = headers[name.lowercase()]
    }
    private class Res(val status: Int, val body: ByteArray = ByteArray(0), val type: String? = null,
                      val headers: Map<String, String> = emptyMap())
    private class Fail(val status: Int, val msg: String? = null, val extra: JSONObject? = null) : RuntimeException(msg)
    private class Part(val name: String, val fileName: String, val type: String, val bytes: ByteArray)

    private class User(val id: Int, var username: String, var fullName: String, var email: String, var password: String,
                       val roles: List<String>, val referralCode: String) {
        var avatarUrl = ""
        var coverUrl = ""
        var banned = false
        var referredBy: Int? = null
        val profile = mutableMapOf<String, Any?>()
        val privacy = PRIVACY.toMutableMap()
        val staff get() = "admin" in roles || "trainer" in roles
        val primaryRole get() = listOf("admin", "trainer").firstOrNull { it in roles } ?: roles.firstOrNull() ?: "member"
    }
    private class Social(val id: Long, val userId: Int, val provider: String, val providerUserId: String,
                         val username: String?, val fullName: String?)
    private class Family(val userId: Int, var remember: Boolean, var revoked: Boolean = false)
    private class Refresh(val sid: String, var successor: String? = null, var rotationId: String? = null)
    private class Code(val challenge: String, val userId: Int, val remember: Boolean, val expires: Long, var used: Boolean = false)
    private class TgFlow(val state: String, val challenge: String, val remember: Boolean, val nonce: String, val expires: Long, var done: Boolean = false)
    private class TgCode(val challenge: String, val nonce: String, val expires: Long, var used: Boolean = false)
    private class Call(val id: Long, val uuid: String, val callerId: Int, val calleeId: Int, val mode: String, var status: String) {
        val created = System.currentTimeMillis()
        fun expire() { if (status == "ringing" && System.currentTimeMillis() - created > 90_000) status = "missed" }
    }
    private class Room(val id: Long, val title: String, val description: String)
    private class ChatMsg(val id: Long, val roomId: Long, val userId: Int, var text: String, val parentId: Long?,
                          val attachments: JSONArray, val clientId: String) {
        val createdAt = now()
        var editedAt: String? = null
        var deleted = false
        val reactions = linkedMapOf<String, MutableSet<Int>>()
    }
    private class Pm(val id: Long, val senderId: Int, val receiverId: Int, var text: String, val attachments: JSONArray, val clientId: String) {
        val createdAt = now()
        var editedAt: String? = null
        var read = false
        var deleted = false
        val hiddenFor = mutableSetOf<Int>()
    }
    private class Blob(val name: String, val type: String, val bytes: ByteArray)
    private class Comment(val id: Long, val userId: Int, val text: String, val clientId: String? = null) { val createdAt = now() }
    private class Album(val id: Long, val title: String, val description: String) {
        val likes = mutableSetOf<Int>()
        val comments = mutableListOf<Comment>()
    }
    private class Media(val id: Long, val albumId: Long, val fileName: String, val type: String, val bytes: ByteArray, val thumb: ByteArray) {
        val likes = mutableSetOf<Int>()
        val video get() = type.startsWith("video/")
    }
    private class Upload(val albumId: Long, val fileName: String, val total: Long) { val data = ByteArrayOutputStream() }
    private class Strength(val id: Long, val userId: Int, val exercise: String, val weightKg: Double, val reps: Int,
                           val date: String, val createdBy: Int)
    private class Slot(val id: Long, val title: String, val startsAt: String, val capacity: Int) {
        val participants = linkedSetOf<Int>()
        val operations = hashMapOf<String, String>() // "userId:clientOperationId" -> the answer given
    }
    private class News(val id: Long, val slug: String, val title: String, val body: String, val publishedAt: String) {
        val reactions = linkedMapOf<Int, String>()
        val comments = mutableListOf<Comment>()
    }

    private class Store {
        var seq = 1000L
        fun id() = ++seq
        val users = linkedMapOf<Int, User>()
        val socials = mutableListOf<Social>()
        val families = hashMapOf<String, Family>()
        val refresh = hashMapOf<String, Refresh>()
        val codes = hashMapOf<String, Code>()
        val tgFlows = hashMapOf<String, TgFlow>()
        val tgCodes = hashMapOf<String, TgCode>()
        val webTickets = hashMapOf<String, Pair<Int, Long>>()
        val webCookies = hashMapOf<String, Int>()
        val pushTokens = linkedMapOf<String, Int>()
        val calls = linkedMapOf<Long, Call>()
        val callActions = mutableListOf<String>()
        val log = ArrayDeque<String>()
        val rooms = linkedMapOf<Long, Room>()
        val chat = mutableListOf<ChatMsg>()
        val pms = mutableListOf<Pm>()
        val blobs = hashMapOf<String, Blob>()
        val albums = linkedMapOf<Long, Album>()
        val media = linkedMapOf<Long, Media>()
        val uploads = hashMapOf<String, Upload>()
        val strength = linkedMapOf<Long, Strength>()
        val slots = linkedMapOf<Long, Slot>()
        val news = linkedMapOf<Long, News>()

        fun byName(name: String) = users.values.firstOrNull { it.username.equals(name.trim(), ignoreCase = true) }
        fun user(id: Int) = users[id] ?: throw Fail(404, "Пользователь не найден.")

        init {
            val seed = JSONArray(loadUsersJson())
            for (i in 0 until seed.length()) {
                val u = seed.getJSONObject(i)
                val roles = u.getJSONArray("roles").let { a -> List(a.length()) { a.getString(it) } }
                users[u.getInt("id")] = User(u.getInt("id"), u.getString("username"), u.getString("fullName"), u.getString("email"),
                    u.getString("password"), roles, u.optString("referralCode").ifBlank { hex(12).uppercase() })
            }
            byName("alice")?.let { socials += Social(1, it.id, "telegram", TELEGRAM_USER_ID, "alice_tg", "Alice Telegram") }
            byName("bob")?.let { socials += Social(2, it.id, "vk", "vk-2002", "bob_vk", "Bob VK") }
            val alice = byName("alice")?.id ?: users.keys.first()
            val bob = byName("bob")?.id ?: users.keys.last()
            rooms[1] = Room(1, "Общий чат", "Чат всех участников клуба")
            rooms[2] = Room(2, "Силовой блок", "Вопросы по силовым тренировкам")
            chat += ChatMsg(1, 1, alice, "Всем привет! Тренировка в 19:00.", null, JSONArray(), "seed-1")
            chat += ChatMsg(2, 1, bob, "Буду!", 1, JSONArray(), "seed-2").also { it.reactions["like"] = mutableSetOf(alice) }
            pms += Pm(1, bob, alice, "Привет, Алиса! Во сколько завтра?", JSONArray(), "seed-pm-1")
            albums[1] = Album(1, "Тренировки", "Фото и видео с тренировок")
            media[1] = Media(1, 1, "sunrise.png", "image/png", png(32, 24) { x, y -> (x * 8 shl 16) or (y * 10 shl 8) or 0x60 },
                png(8, 6) { x, y -> (x * 32 shl 16) or (y * 40 shl 8) or 0x60 })
            media[2] = Media(2, 1, "warmup.mp4", "video/mp4", MP4, png(16, 9) { _, _ -> 0x203040 })
            strength[1] = Strength(1, alice, "Присед", 100.0, 5, "2026-01-15", alice)
            slots[1] = Slot(1, "Функциональная тренировка", "2026-02-02T19:00:00+04:00", 3)
            slots[2] = Slot(2, "Персональная тренировка", "2026-02-03T08:00:00+04:00", 1).also { it.participants += bob }
            news[1] = News(1, "club-opening", "Открытие нового зала", "Новый зал открыт каждый день с 7:00 до 23:00.", "2026-01-10T09:00:00Z")
                .also { it.reactions[bob] = "like"; it.comments += Comment(1, bob, "Отличная новость!") }
            news[2] = News(2, "summer-camp", "Летние сборы", "Запись на летние сборы открыта до 1 мая.", "2026-01-20T09:00:00Z")
        }
    }

    private val PRIVACY = mapOf("publicProfile" to true, "showMeasurements" to false, "showBodyComposition" to false,
        "showStrength" to true, "showProgressPhotos" to false, "showLinkedSocials" to true, "showFriends" to true, "showLastSeen" to true)
    private val PROFILE_TEXT = listOf("phone", "aboutText", "telegram", "vkUrl", "maxContact", "goalSummary")
    private val PROVIDERS = setOf("vk", "telegram", "facebook", "google", "mailru", "yandex", "ok")
    private val ATTACHMENT_TYPES = setOf("img", "image", "audio", "video", "video_note", "file")
    private val MEDIA_TYPES = mapOf("png" to "image/png", "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "gif" to "image/gif",
        "webp" to "image/webp", "heic" to "image/heic", "mp4" to "video/mp4", "webm" to "video/webm", "mov" to "video/quicktime")
    private val HEX64 = Regex("^[A-Fa-f0-9]{64}$")
    private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
    private val CHALLENGE = Regex("^[A-Za-z0-9_-]{43}$")
    private val MP4 = byteArrayOf(0, 0, 0, 24) + "ftypisom".toByteArray() + byteArrayOf(0, 0, 2, 0) + "isommp41".toByteArray() +
        byteArrayOf(0, 0, 0, 16) + "mdat".toByteArray() + ByteArray(8) { (it * 31).toByte() }

    private fun loadUsersJson(): String =
        StubBackend::class.java.getResourceAsStream("users.json")!!.use { String(it.readBytes(), Charsets.UTF_8) }

    // ================= HTTP plumbing =================
    private fun serve(ex: HttpExchange) {
        try {
            val uri = ex.requestURI
            val req = Req(ex.requestMethod.uppercase(), (ex.requestHeaders.getFirst("Host") ?: "").substringBefore(':').lowercase(),
                uri.path ?: "/", uri.rawQuery, ex.requestHeaders.entries.associate { it.key.lowercase() to (it.value.firstOrNull() ?: "") },
                ex.requestBody.use { it.readBytes() }, null)
            val res = dispatch(req)
            res.type?.let { ex.responseHeaders.set("Content-Type", it) }
            res.headers.forEach { (k, v) -> ex.responseHeaders.set(k, v) }
            if (req.method == "HEAD" || res.body.isEmpty()) ex.sendResponseHeaders(res.status, -1)
            else {
                ex.sendResponseHeaders(res.status, res.body.size.toLong())
                ex.responseBody.use { it.write(res.body) }
            }
        } catch (_: Exception) { // the client went away: nothing to answer
        } finally {
            ex.close()
        }
    }

    private fun dispatch(req: Req): Res = synchronized(lock) {
        val res = try {
            route(req)
        } catch (f: Fail) {
            val body = (f.extra ?: JSONObject()).put("ok", false).also { if (f.msg != null) it.put("message", f.msg) }
            json(f.status, body)
        } catch (e: Exception) {
            json(500, obj("ok" to false, "message" to "Stub backend error: $e"))
        }
        s.log.addLast("${if (req.asUser != null) "asUser:" else ""}${req.method} ${req.host}${req.path}" +
            "${req.rawQuery?.let { "?$it" } ?: ""} -> ${res.status}")
        while (s.log.size > 1000) s.log.removeFirst()
        res
    }

    private class Route(val method: String, val pattern: Regex, val auth: Boolean, val telegram: Boolean, val handler: Ctx.() -> Res)
    private class Ctx(val req: Req, val m: MatchResult, val user: User?) {
        val me: User get() = user ?: throw Fail(401)
        fun id(i: Int = 1): Long = m.groupValues[i].toLongOrNull() ?: throw Fail(404)
        val body: JSONObject by lazy {
            val text = String(req.body, Charsets.UTF_8)
            if (text.isBlank()) JSONObject() else runCatching { JSONObject(text) }.getOrElse { throw Fail(400, "Некорректный JSON.") }
        }
        fun str(key: String) = if (body.isNull(key)) "" else body.optString(key).trim()
    }

    private fun route(req: Req): Res {
        val telegram = req.host == TELEGRAM_HOST
        val method = if (req.method == "HEAD") "GET" else req.method
        var pathMatched = false
        for (r in routes) {
            if (r.telegram != telegram) continue
            val m = r.pattern.matchEntire(req.path) ?: continue
            pathMatched = true
            if (r.method != method) continue
            val user = principal(req, strict = r.auth)
            if (r.auth && user == null) throw Fail(401)
            return r.handler.invoke(Ctx(req, m, user))
        }
        if (pathMatched) throw Fail(405, "Метод не поддерживается.")
        if (!telegram && method == "GET" && !req.path.startsWith("/api/")) return page(req)
        throw Fail(404)
    }

    /** The caller: asUser, else a valid bearer access token (a bad one is 401 when strict), else the web cookie. */
    private fun principal(req: Req, strict: Boolean): User? {
        req.asUser?.let { return s.users[it] }
        val auth = req.header("authorization").orEmpty()
        if (auth.startsWith("Bearer ", ignoreCase = true)) {
            val claims = verifyJwt(accessKey, auth.substring(7).trim())
            val family = claims?.let { s.families[it.optString("sid")] }
            val user = claims?.optString("sub")?.toIntOrNull()?.let { s.users[it] }
            if (family != null && !family.revoked && user != null && family.userId == user.id && !user.banned) return user
            if (strict) throw Fail(401)
            return null
        }
        val cookie = req.header("cookie").orEmpty().split(';').map { it.trim() }
            .firstOrNull { it.startsWith("weldaro_session=") }?.substringAfter('=')
        return cookie?.let { s.webCookies[it] }?.let { s.users[it] }
    }

    private val routes: List<Route> = buildList {
        fun on(method: String, path: String, auth: Boolean = true, telegram: Boolean = false, run: Ctx.() -> Res) =
            add(Route(method, Regex(path), auth, telegram, run))

        // ---------- app ----------
        on("GET", "/api/v1/app/connectivity", auth = false) {
            json(200, obj("ok" to true, "applicationId" to "ru.dvizhenie73.app", "transportVersion" to 1))
        }
        on("GET", "/api/v1/app/android-update", auth = false) {
            val n = updateVersionCode
            json(200, obj("versionCode" to n, "url" to "https://$SITE_HOST/downloads/weldaro-$n.apk"))
        }
        on("GET", """/downloads/weldaro-(\d+)\.apk""", auth = false) {
            if (id().toInt() != updateVersionCode) throw Fail(404)
            Res(200, apk(updateVersionCode), "application/vnd.android.package-archive",
                mapOf("Content-Disposition" to "attachment; filename=\"weldaro-${updateVersionCode}.apk\""))
        }
        on("GET", """/uploads/([a-f0-9]{32})/[^/]+""", auth = false) {
            val blob = s.blobs[m.groupValues[1]] ?: throw Fail(404)
            ranged(req, blob.bytes, blob.type)
        }

        // ---------- auth ----------
        on("GET", "/api/v1/auth/captcha-config", auth = false) {
            val page = req.query["page"].orEmpty()
            if (!Regex("^[a-z-]{1,40}$").matches(page)) throw Fail(422, "Неизвестная страница.")
            val enabled = captchaEnabled[page] ?: false
            json(200, obj("page" to page, "enabled" to enabled, "siteKey" to if (enabled) "stub-site-key-$page" else "",
                "socialProviders" to listOf("telegram", "vk", "google", "yandex")))
        }
        on("POST", "/api/v1/auth/login", auth = false) {
            val login = str("login")
            val password = body.optString("password")
            if (login.isEmpty() || password.isEmpty()) throw Fail(400, "Login and password are required.")
            checkCaptcha("login", str("captchaToken"))
            val user = s.users.values.firstOrNull { it.username.equals(login, true) || it.email.equals(login, true) }
            if (user == null || user.password != password) throw Fail(401, "Invalid login or password.")
            if (user.banned) throw Fail(423, "Profile is banned.")
            json(200, issue(user, body.optBoolean("rememberMe", true)))
        }
        on("POST", "/api/v1/auth/register", auth = false) {
            checkCaptcha("register", str("captchaToken"))
            val username = str("username")
            val email = str("email")
            val password = body.optString("password")
            if (!Regex("^[A-Za-z0-9_.]{3,32}$").matches(username)) throw Fail(422, "Логин: 3–32 латинских буквы, цифры, _ или точка.")
            if (str("fullName").isEmpty() || str("fullName").length > 100) throw Fail(422, "Укажите имя.")
            if (!EMAIL.matches(email)) throw Fail(422, "Некорректный email.")
            if (password.length < 8) throw Fail(422, "Пароль должен быть не короче 8 символов.")
            if (password != body.optString("passwordConfirm")) throw Fail(422, "Пароли не совпадают.")
            if (str("sex") !in setOf("male", "female")) throw Fail(422, "Укажите пол.")
            val referral = str("referralCode").uppercase()
            val referrer = if (referral.isEmpty()) null else s.users.values.firstOrNull { it.referralCode == referral }
            if (referral.isNotEmpty() && (!Regex("^[A-F0-9]{24}$").matches(referral) || referrer == null))
                throw Fail(422, "Неверный код приглашения.")
            if (s.byName(username) != null) throw Fail(409, "Этот логин уже занят.")
            if (s.users.values.any { it.email.equals(email, true) }) throw Fail(409, "Этот email уже зарегистрирован.")
            val user = newUser(username, str("fullName"), email, password)
            user.profile["sex"] = str("sex")
            user.referredBy = referrer?.id
            json(200, issue(user, true))
        }
        on("GET", "/api/v1/auth/me") { json(200, userJson(me)) }
        on("POST", "/api/v1/auth/refresh", auth = false) {
            val token = str("refreshToken")
            val rotation = str("rotationId").ifEmpty { null }
            if (token.isEmpty()) throw Fail(400, "refreshToken is required.")
            if (rotation != null && !HEX64.matches(rotation)) throw Fail(400, "Некорректный rotationId.")
            val r = s.refresh[token] ?: throw Fail(401)
            val family = s.families[r.sid]?.takeIf { !it.revoked } ?: throw Fail(401)
            val user = s.users[family.userId] ?: throw Fail(401)
            val next = r.successor
            when {
                next == null -> {
                    val session = issue(user, family.remember, r.sid)
                    r.successor = session.getString("refreshToken")
                    r.rotationId = rotation
                    json(200, session)
                }
                // A retry of a rotation whose answer was lost: same proof, successor still unused.
                rotation != null && rotation == r.rotationId && s.refresh[next]?.successor == null ->
                    json(200, issue(user, family.remember, r.sid, refreshToken = next))
                else -> {
                    family.revoked = true // a rotated token came back: treat the family as stolen
                    throw Fail(401)
                }
            }
        }
        on("POST", "/api/v1/auth/persistence") {
            val sid = bearerSid(req)
            val remember = body.optBoolean("rememberMe", true)
            sid?.let { s.families[it] }?.remember = remember
            json(200, issue(me, remember, sid))
        }
        on("POST", "/api/v1/auth/logout-device", auth = false) {
            val token = str("refreshToken")
            if (token.isEmpty()) throw Fail(400, "refreshToken is required.")
            val family = s.refresh[token]?.let { s.families[it.sid] }
            family?.revoked = true
            json(200, obj("ok" to true, "revoked" to (family != null)))
        }
        on("POST", "/api/v1/auth/native-session") {
            val returnPath = req.query["returnPath"].orEmpty().ifEmpty { "/" }
            if (!returnPath.startsWith("/") || returnPath.startsWith("//") || '\\' in returnPath) throw Fail(422, "Недопустимый адрес возврата.")
            val ticket = hex(16)
            s.webTickets[ticket] = me.id to System.currentTimeMillis() + 120_000
            json(200, obj("ok" to true, "url" to "https://$SITE_HOST/auth/native-session?ticket=$ticket&returnPath=${enc(returnPath)}"))
        }
        on("GET", "/auth/native-session", auth = false) {
            val ticket = s.webTickets.remove(req.query["ticket"].orEmpty())?.takeIf { it.second > System.currentTimeMillis() }
                ?: return@on html(400, "Ссылка входа устарела.")
            val cookie = hex(24)
            s.webCookies[cookie] = ticket.first
            val back = req.query["returnPath"].orEmpty().takeIf { it.startsWith("/") && !it.startsWith("//") } ?: "/"
            Res(302, headers = mapOf("Location" to back, "Set-Cookie" to "weldaro_session=$cookie; Path=/; Secure; HttpOnly"))
        }
        on("GET", "/auth/native/start", auth = false) {
            val q = req.query
            val provider = q["provider"].orEmpty()
            val state = q["state"].orEmpty()
            val challenge = q["challenge"].orEmpty()
            if (provider !in PROVIDERS || !HEX64.matches(state) || !CHALLENGE.matches(challenge) || q["remember"] !in setOf("true", "false"))
                return@on html(400, "Некорректный запрос входа.")
            val user = providerUser(provider, null)
            val code = hex(32)
            s.codes[code] = Code(challenge, user.id, q["remember"] == "true", System.currentTimeMillis() + 300_000)
            Res(302, headers = mapOf("Location" to "dvizhenie73://oauth?code=$code&state=$state"))
        }
        on("POST", "/api/v1/auth/native-code", auth = false) {
            val code = s.codes[str("code")]
            val verifier = str("verifier")
            if (code == null || code.used || code.expires < System.currentTimeMillis()) throw Fail(400, "Код входа недействителен или уже использован.")
            code.used = true
            if (!MessageDigest.isEqual(s256(verifier).toByteArray(), code.challenge.toByteArray())) throw Fail(400, "Код входа не подтверждён.")
            json(200, issue(s.user(code.userId), code.remember))
        }

        // ---------- Telegram: our backend's side ----------
        on("POST", "/auth/telegram/native/start", auth = false) {
            val state = str("state")
            val challenge = str("challenge")
            if (!HEX64.matches(state) || !CHALLENGE.matches(challenge)) throw Fail(422, "Некорректный запрос входа.")
            val flowId = hex(32).uppercase()
            val nonce = hex(32).uppercase()
            s.tgFlows[flowId] = TgFlow(state, challenge, body.optBoolean("remember"), nonce, System.currentTimeMillis() + 600_000)
            json(200, obj("ok" to true, "flowId" to flowId, "nonce" to nonce, "clientId" to TELEGRAM_CLIENT_ID))
        }
        on("POST", "/auth/telegram/native/complete", auth = false) {
            val flow = s.tgFlows[str("flowId")] ?: throw Fail(404, "Вход через Telegram не найден.")
            if (flow.done || flow.expires < System.currentTimeMillis()) throw Fail(409, "Вход через Telegram уже завершён или устарел.")
            val claims = verifyJwt(telegramKey, str("idToken"))
            if (claims == null || claims.optString("aud") != TELEGRAM_CLIENT_ID || claims.optString("iss") != "https://$TELEGRAM_HOST" ||
                claims.optString("nonce") != flow.nonce) throw Fail(401, "Подтверждение Telegram отклонено.")
            flow.done = true
            val user = providerUser("telegram", claims.optString("sub"))
            val code = hex(32)
            s.codes[code] = Code(flow.challenge, user.id, flow.remember, System.currentTimeMillis() + 300_000)
            json(200, issue(user, flow.remember).put("state", flow.state).put("code", code))
        }

        // ---------- Telegram: the stand-in sign-in service on oauth.telegram.org ----------
        on("GET", "/crossapp", auth = false, telegram = true) {
            telegramRequest(req.query)
            json(200, obj("ok" to false, "error" to "app_unavailable", "url" to "")) // no Telegram app here: use the web flow
        }
        // Answers a valid request at once with a redirect that carries a fresh code for the single
        // linked Telegram account, with no sign-in or consent page in between. A real OAuth
        // authorization endpoint first has the user sign in and approve before it redirects back.
        on("GET", "/auth", auth = false, telegram = true) {
            val q = req.query
            if (q["redirect_uri"] != TELEGRAM_REDIRECT) return@on html(400, "Unknown redirect_uri.")
            val state = q["state"].orEmpty()
            val error = runCatching { telegramRequest(q); null }.getOrElse { "invalid_request" }
            val code = hex(24)
            if (error == null) s.tgCodes[code] = TgCode(q["code_challenge"]!!, q["nonce"]!!, System.currentTimeMillis() + 300_000)
            val tail = if (error == null) "code=${enc(code)}" else "error=$error"
            Res(302, headers = mapOf("Location" to "$TELEGRAM_REDIRECT?$tail&state=${enc(state)}"))
        }
        on("POST", "/token", auth = false, telegram = true) {
            val f = form(String(req.body, Charsets.UTF_8))
            val code = s.tgCodes[f["code"].orEmpty()]
            if (f["grant_type"] != "authorization_code" || f["client_id"] != TELEGRAM_CLIENT_ID || f["redirect_uri"] != TELEGRAM_REDIRECT)
                return@on json(400, obj("error" to "invalid_request"))
            if (code == null || code.used || code.expires < System.currentTimeMillis()) return@on json(400, obj("error" to "invalid_grant"))
            code.used = true
            if (s256(f["code_verifier"].orEmpty()) != code.challenge) return@on json(400, obj("error" to "invalid_grant"))
            val t = System.currentTimeMillis() / 1000
            val idToken = jwt(telegramKey, obj("iss" to "https://$TELEGRAM_HOST", "aud" to TELEGRAM_CLIENT_ID, "sub" to TELEGRAM_USER_ID,
                "nonce" to code.nonce, "iat" to t, "exp" to t + 600, "name" to "Alice Telegram", "preferred_username" to "alice_tg"))
            json(200, obj("access_token" to hex(16), "token_type" to "Bearer", "expires_in" to 600, "id_token" to idToken))
        }

        // ---------- profile ----------
        on("GET", "/api/v1/profile") { json(200, profileJson(me)) }
        on("PUT", "/api/v1/profile") {
            val u = me
            if (body.has("fullName") && (str("fullName").isEmpty() || str("fullName").length > 100)) throw Fail(422, "Укажите имя.")
            if (body.has("email")) {
                val email = str("email")
                if (!EMAIL.matches(email)) throw Fail(422, "Некорректный email.")
                if (s.users.values.any { it.id != u.id && it.email.equals(email, true) }) throw Fail(409, "Этот email уже зарегистрирован.")
            }
            if (body.has("sex") && str("sex") !in setOf("", "male", "female")) throw Fail(422, "Некорректный пол.")
            if (body.has("birthdate") && str("birthdate").isNotEmpty() && runCatching { LocalDate.parse(str("birthdate")) }.isFailure)
                throw Fail(422, "Дата рождения: ГГГГ-ММ-ДД.")
            val height = if (body.has("heightCm") && !body.isNull("heightCm")) body.optDouble("heightCm") else null
            if (height != null && (height.isNaN() || height !in 50.0..260.0)) throw Fail(422, "Рост: от 50 до 260 см.")
            if (PROFILE_TEXT.any { body.has(it) && str(it).length > 1000 }) throw Fail(422, "Слишком длинный текст.")
            if (body.has("fullName")) u.fullName = str("fullName")
            if (body.has("email")) u.email = str("email")
            (PROFILE_TEXT + listOf("sex", "birthdate")).filter { body.has(it) }.forEach { u.profile[it] = str(it) }
            if (body.has("heightCm")) u.profile["heightCm"] = height
            json(200, obj("ok" to true))
        }
        on("GET", "/api/v1/profile/privacy") { json(200, obj(*me.privacy.map { it.key to it.value }.toTypedArray())) }
        on("PUT", "/api/v1/profile/privacy") {
            val changes = PRIVACY.keys.filter { body.has(it) }
            changes.forEach { if (body.get(it) !is Boolean) throw Fail(422, "$it: нужно true или false.") }
            changes.forEach { me.privacy[it] = body.getBoolean(it) }
            json(200, obj("ok" to true))
        }
        on("GET", "/api/v1/profile/socials") {
            json(200, JSONArray(s.socials.filter { it.userId == me.id }.map {
                obj("id" to it.id, "provider" to it.provider, "providerUsername" to it.username,
                    "providerFullName" to it.fullName, "providerAvatarUrl" to null)
            }))
        }
        on("DELETE", """/api/v1/profile/socials/(\d+)""") {
            val social = s.socials.firstOrNull { it.id == id() && it.userId == me.id } ?: throw Fail(404, "Привязка не найдена.")
            s.socials.remove(social)
            json(200, obj("ok" to true))
        }
        on("PUT", "/api/v1/profile/(avatar|cover)") {
            val cover = m.groupValues[1] == "cover"
            val part = filePart(req)
            val limit = if (cover) 12 * 1024 * 1024 else 5 * 1024 * 1024
            if (part.bytes.isEmpty() || part.bytes.size > limit)
                throw Fail(413, if (cover) "Обложка должна быть не больше 12 МБ." else "Аватар должен быть не больше 5 МБ.")
            if (!part.type.startsWith("image/")) throw Fail(415, "Нужно изображение.")
            val url = store(req, part)
            if (cover) me.coverUrl = url else me.avatarUrl = url
            json(200, obj("ok" to true, "avatarUrl" to me.avatarUrl, "coverUrl" to me.coverUrl))
        }

        // ---------- push ----------
        on("POST", "/api/v1/push-tokens/(register|unregister)") {
            val token = str("token")
            if (str("platform") != "android" || !Regex("^[A-Za-z0-9_:\\-]{20,255}$").matches(token)) throw Fail(422, "Некорректный токен.")
            if (m.groupValues[1] == "register") {
                s.pushTokens[token] = me.id // a token moves to the account that registers it last
                json(200, obj("ok" to true))
            } else json(200, obj("ok" to true, "removed" to (s.pushTokens[token] == me.id && s.pushTokens.remove(token) != null)))
        }

        // ---------- calls ----------
        on("GET", "/api/v1/calls") {
            s.calls.values.forEach { it.expire() }
            when (req.query["action"]) {
                "incoming" -> {
                    val call = s.calls.values.lastOrNull { it.calleeId == me.id && it.status == "ringing" }
                    json(200, obj("ok" to true, "incoming" to call?.let { c ->
                        val caller = s.user(c.callerId)
                        obj("id" to c.id, "uuid" to c.uuid, "status" to c.status, "callerUsername" to caller.username,
                            "callerName" to caller.fullName, "callerAvatar" to caller.avatarUrl, "mode" to c.mode)
                    }))
                }
                null, "history" -> json(200, obj("ok" to true, "items" to s.calls.values
                    .filter { me.id == it.callerId || me.id == it.calleeId }.map(::callJson)))
                else -> throw Fail(422, "Неизвестное действие.")
            }
        }
        on("POST", "/api/v1/calls") {
            val action = str("action")
            if (action == "invite") {
                val callee = s.byName(str("username")) ?: body.optInt("userId").let { s.users[it] } ?: throw Fail(404, "Пользователь не найден.")
                if (callee.id == me.id) throw Fail(422, "Нельзя позвонить себе.")
                val mode = str("mode").ifEmpty { "audio" }
                if (mode !in setOf("audio", "video")) throw Fail(422, "mode: audio или video.")
                val call = Call(s.id(), java.util.UUID.randomUUID().toString(), me.id, callee.id, mode, "ringing")
                s.calls[call.id] = call
                return@on json(200, callJson(call).put("ok", true).put("callId", call.id))
            }
            if (action !in setOf("accept", "reject", "end")) throw Fail(422, "Неизвестное действие.")
            val callId = body.optLong("callId")
            if (action != "end") s.callActions += "$action:$callId"
            val call = s.calls[callId]?.takeIf { me.id == it.callerId || me.id == it.calleeId } ?: throw Fail(404, "Звонок не найден.")
            call.expire()
            when (action) {
                "end" -> if (call.status in setOf("ringing", "accepted")) call.status = "ended" else throw Fail(409, "Звонок уже завершён.")
                else -> {
                    if (me.id != call.calleeId) throw Fail(403)
                    if (call.status != "ringing") throw Fail(409, "Звонок уже завершён.")
                    call.status = if (action == "accept") "accepted" else "rejected"
                }
            }
            json(200, callJson(call).put("ok", true).put("callId", call.id))
        }

        // ---------- uploads ----------
        on("POST", "/api/v1/upload/image") {
            if (req.query["folder"] !in setOf("chat", "photos")) throw Fail(422, "folder: chat или photos.")
            val part = filePart(req)
            if (part.bytes.isEmpty() || part.bytes.size > 10 * 1024 * 1024) throw Fail(413, "Файл должен быть от 1 байта до 10 MB.")
            if (!part.type.startsWith("image/")) throw Fail(415, "Нужно изображение.")
            json(200, obj("ok" to true, "url" to store(req, part), "fileName" to part.fileName, "sizeBytes" to part.bytes.size))
        }
        on("POST", "/api/v1/upload/chat-media") {
            val type = req.query["type"].orEmpty()
            val roomId = req.query["roomId"]?.toLongOrNull()
            val peerId = req.query["peerId"]?.toIntOrNull()
            when {
                roomId != null -> s.rooms[roomId] ?: throw Fail(404, "Чат не найден.")
                peerId != null -> if (peerId == me.id) throw Fail(422, "Нельзя писать себе.") else s.user(peerId)
                else -> throw Fail(422, "Нужен roomId или peerId.")
            }
            val part = filePart(req)
            val family = mapOf("img" to "image/", "audio" to "audio/", "video" to "video/", "video_note" to "video/", "file" to "")[type]
                ?: throw Fail(422, "Неизвестный тип вложения.")
            if (!part.type.startsWith(family)) throw Fail(415, "Тип файла не подходит.")
            if (part.bytes.isEmpty() || part.bytes.size > 167_772_160) throw Fail(413, "Файл слишком большой.")
            json(200, obj("ok" to true, "type" to type, "url" to store(req, part), "fileName" to part.fileName,
                "mimeType" to part.type, "sizeBytes" to part.bytes.size, "label" to part.fileName))
        }

        // ---------- chat rooms ----------
        on("GET", "/api/v1/chat/rooms") {
            json(200, obj("items" to s.rooms.values.map { obj("id" to it.id, "title" to it.title, "description" to it.description, "avatarUrl" to "") }))
        }
        on("GET", """/api/v1/chat/rooms/(\d+)/messages""") {
            val room = s.rooms[id()] ?: throw Fail(404, "Чат не найден.")
            val (items, more) = page(s.chat.filter { it.roomId == room.id && !it.deleted }, { it.id }, req)
            json(200, obj("roomId" to room.id, "hasMore" to more, "items" to items.map { chatJson(it, me) }))
        }
        on("POST", """/api/v1/chat/rooms/(\d+)/messages""") {
            val room = s.rooms[id()] ?: throw Fail(404, "Чат не найден.")
            val clientId = clientId(body, "clientMessageId")
            s.chat.firstOrNull { it.roomId == room.id && it.userId == me.id && it.clientId == clientId }?.let { return@on json(200, chatJson(it, me)) }
            val (text, attachments) = messageBody(body)
            val parent = if (body.has("parentId") && !body.isNull("parentId")) body.optLong("parentId") else null
            if (parent != null && s.chat.none { it.id == parent && it.roomId == room.id && !it.deleted }) throw Fail(422, "Сообщение для ответа не найдено.")
            val msg = ChatMsg(s.id(), room.id, me.id, text, parent, attachments, clientId)
            s.chat += msg
            json(201, chatJson(msg, me))
        }
        on("PATCH", """/api/v1/chat/rooms/(\d+)/messages/(\d+)""") {
            val msg = chatMessage(this)
            if (msg.userId != me.id) throw Fail(403)
            msg.text = text(body)
            msg.editedAt = now()
            json(200, chatJson(msg, me))
        }
        on("DELETE", """/api/v1/chat/rooms/(\d+)/messages/(\d+)""") {
            val msg = chatMessage(this)
            if (msg.userId != me.id && "admin" !in me.roles) throw Fail(403)
            msg.deleted = true
            json(200, obj("ok" to true))
        }
        on("POST", """/api/v1/chat/rooms/(\d+)/messages/(\d+)/reactions/toggle""") {
            val msg = chatMessage(this)
            val reaction = reaction(body)
            val users = msg.reactions.getOrPut(reaction) { mutableSetOf() }
            val active = users.add(me.id) || !users.remove(me.id)
            if (users.isEmpty()) msg.reactions.remove(reaction)
            json(200, obj("ok" to true, "active" to active, "reactions" to reactionsJson(msg.reactions, me)))
        }

        // ---------- private messages ----------
        on("GET", "/api/v1/private-messages/dialogs") {
            val mine = s.pms.filter { !it.deleted && me.id !in it.hiddenFor && (it.senderId == me.id || it.receiverId == me.id) }
            val items = mine.groupBy { if (it.senderId == me.id) it.receiverId else it.senderId }.map { (peerId, list) ->
                val peer = s.user(peerId)
                val last = list.maxByOrNull { it.id }!!
                obj("peerId" to peerId, "peer" to obj("id" to peer.id, "username" to peer.username, "fullName" to peer.fullName,
                    "avatarUrl" to peer.avatarUrl), "lastBodyPreview" to last.text.take(120), "lastMessageAt" to last.createdAt,
                    "lastId" to last.id, "unreadCount" to list.count { it.receiverId == me.id && !it.read })
            }.sortedByDescending { it.getLong("lastId") }
            json(200, obj("items" to items))
        }
        on("GET", "/api/v1/private-messages/inbox") {
            json(200, obj("items" to s.pms.filter { it.receiverId == me.id && !it.read && !it.deleted && me.id !in it.hiddenFor }.map {
                val sender = s.user(it.senderId)
                obj("messageId" to it.id, "senderId" to sender.id, "senderName" to sender.fullName, "senderUsername" to sender.username,
                    "recipientId" to me.id, "body" to it.text.take(200))
            }))
        }
        on("GET", """/api/v1/private-messages/with/(\d+)""") {
            val peer = peer(this)
            val thread = s.pms.filter { !it.deleted && me.id !in it.hiddenFor && setOf(it.senderId, it.receiverId) == setOf(me.id, peer.id) }
            if (req.query["markRead"] == "true") thread.filter { it.receiverId == me.id }.forEach { it.read = true }
            val (items, more) = page(thread, { it.id }, req)
            json(200, obj("peerId" to peer.id, "hasMore" to more, "items" to items.map { pmJson(it, me) }))
        }
        on("POST", """/api/v1/private-messages/with/(\d+)/send""") {
            val peer = peer(this)
            val clientId = clientId(body, "clientMessageId")
            s.pms.firstOrNull { it.senderId == me.id && it.clientId == clientId }?.let { return@on json(200, pmJson(it, me)) }
            val (text, attachments) = messageBody(body)
            val pm = Pm(s.id(), me.id, peer.id, text, attachments, clientId)
            s.pms += pm
            json(201, pmJson(pm, me))
        }
        on("POST", """/api/v1/private-messages/with/(\d+)/mark-read""") {
            val peer = peer(this)
            val unread = s.pms.filter { it.senderId == peer.id && it.receiverId == me.id && !it.read }
            unread.forEach { it.read = true }
            json(200, obj("ok" to true, "marked" to unread.size))
        }
        on("PATCH", """/api/v1/private-messages/(\d+)""") {
            val pm = s.pms.firstOrNull { it.id == id() && !it.deleted && me.id !in it.hiddenFor } ?: throw Fail(404, "Сообщение не найдено.")
            if (pm.senderId != me.id) throw Fail(403)
            pm.text = text(body)
            pm.editedAt = now()
            json(200, pmJson(pm, me))
        }
        on("DELETE", """/api/v1/private-messages/(\d+)""") {
            val pm = s.pms.firstOrNull { it.id == id() && !it.deleted && me.id !in it.hiddenFor && me.id in setOf(it.senderId, it.receiverId) }
                ?: throw Fail(404, "Сообщение не найдено.")
            when (req.query["scope"] ?: str("scope").ifEmpty { "me" }) {
                "me" -> pm.hiddenFor += me.id
                "all" -> if (pm.senderId == me.id) pm.deleted = true else throw Fail(403)
                else -> throw Fail(422, "scope: me или all.")
            }
            json(200, obj("ok" to true))
        }

        // ---------- gallery ----------
        on("GET", """/api/v1/galleries/(\d+)""") {
            val album = s.albums[id()] ?: throw Fail(404, "Альбом не найден.")
            val items = s.media.values.filter { it.albumId == album.id }
            json(200, obj("ok" to true, "album" to obj("id" to album.id, "title" to album.title, "description" to album.description,
                "likes" to album.likes.size, "liked" to (me.id in album.likes), "commentsCount" to album.comments.size,
                "mediaCount" to items.size), "items" to items.map { mediaJson(it, me) }))
        }
        on("GET", """/api/v1/galleries/(photos|media)/random""") {
            val limit = req.query["limit"]?.toIntOrNull()?.takeIf { it in 1..12 } ?: 6
            val pool = s.media.values.filter { m.groupValues[1] == "media" || !it.video }.shuffled().take(limit)
            json(200, obj("ok" to true, "items" to pool.map { mediaJson(it, me) }))
        }
        on("GET", """/api/v1/galleries/media/(\d+)/(file|thumbnail|poster|download)""") {
            val media = s.media[id()] ?: throw Fail(404, "Файл не найден.")
            when (m.groupValues[2]) {
                "file" -> ranged(req, media.bytes, media.type)
                "download" -> ranged(req, media.bytes, media.type, mapOf("Content-Disposition" to
                    "attachment; filename=\"${media.fileName.replace(Regex("[^A-Za-z0-9._-]"), "_")}\"; filename*=UTF-8''${enc(media.fileName)}"))
                "poster" -> if (media.video) ranged(req, media.thumb, "image/png") else throw Fail(404)
                else -> ranged(req, media.thumb, if (media.thumb === media.bytes) media.type else "image/png")
            }
        }
        on("GET", """/api/v1/galleries/(\d+)/comments""") {
            val album = s.albums[id()] ?: throw Fail(404, "Альбом не найден.")
            json(200, obj("ok" to true, "items" to album.comments.map { commentJson(it) }))
        }
        on("POST", """/api/v1/galleries/(\d+)/comments""") {
            val album = s.albums[id()] ?: throw Fail(404, "Альбом не найден.")
            val comment = Comment(s.id(), me.id, text(body, 2000))
            album.comments += comment
            json(201, obj("ok" to true, "comment" to commentJson(comment)))
        }
        on("PUT", """/api/v1/galleries/(media/)?(\d+)/like""") {
            val likes = if (m.groupValues[1].isEmpty()) (s.albums[id(2)] ?: throw Fail(404, "Альбом не найден.")).likes
                else (s.media[id(2)] ?: throw Fail(404, "Файл не найден.")).likes
            val liked = if (body.has("liked")) body.optBoolean("liked") else me.id !in likes
            if (liked) likes += me.id else likes -= me.id
            json(200, obj("ok" to true, "liked" to liked, "likes" to likes.size))
        }
        on("PUT", """/api/v1/galleries/(\d+)/uploads/([a-fA-F0-9-]{36})""") {
            val album = s.albums[id()] ?: throw Fail(404, "Альбом не найден.")
            val q = req.query
            val name = q["fileName"].orEmpty()
            val total = q["totalSize"]?.toLongOrNull() ?: 0
            val offset = q["offset"]?.toLongOrNull() ?: -1
            val type = MEDIA_TYPES[name.substringAfterLast('.', "").lowercase()] ?: throw Fail(415, "Поддерживаются фото и видео.")
            if (name.length !in 1..255 || total !in 1..209_715_200L || offset < 0 || req.body.isEmpty() || offset + req.body.size > total)
                throw Fail(422, "Некорректная часть файла.")
            val key = "${me.id}:${m.groupValues[2].lowercase()}"
            val upload = s.uploads.getOrPut(key) { Upload(album.id, name, total) }
            if (upload.albumId != album.id || upload.fileName != name || upload.total != total) throw Fail(409, "Загрузка с этим id уже идёт.")
            if (offset != upload.data.size().toLong())
                throw Fail(409, "Ожидалась часть с другого места.", obj("offset" to upload.data.size()))
            upload.data.write(req.body)
            if (upload.data.size().toLong() < total) return@on json(200, obj("ok" to true, "complete" to false, "offset" to upload.data.size()))
            s.uploads.remove(key)
            val bytes = upload.data.toByteArray()
            val media = Media(s.id(), album.id, name, type, bytes, if (type.startsWith("image/")) thumbnail(bytes) else png(16, 9) { _, _ -> 0x203040 })
            s.media[media.id] = media
            json(201, obj("ok" to true, "complete" to true, "media" to mediaJson(media, me)))
        }
        on("DELETE", """/api/v1/galleries/(\d+)/uploads/([a-fA-F0-9-]{36})""") {
            s.uploads.remove("${me.id}:${m.groupValues[2].lowercase()}") ?: throw Fail(404, "Загрузка не найдена.")
            json(200, obj("ok" to true))
        }

        // ---------- strength ----------
        on("POST", "/api/v1/strength/records") { json(201, obj("ok" to true, "record" to strengthJson(addStrength(me, me, body)))) }
        on("POST", """/api/v1/strength/admin/records/(\d+)""") {
            if (!me.staff) throw Fail(403)
            json(201, obj("ok" to true, "record" to strengthJson(addStrength(s.user(id().toInt()), me, body))))
        }
        on("GET", """/api/v1/strength/records/([A-Za-z0-9_.-]+)""") {
            val who = if (m.groupValues[1] == "me") me else s.users[m.groupValues[1].toIntOrNull() ?: -1] ?: throw Fail(404, "Пользователь не найден.")
            if (who.id != me.id && !me.staff && who.privacy["showStrength"] != true) throw Fail(403)
            json(200, obj("ok" to true, "items" to s.strength.values.filter { it.userId == who.id }.map(::strengthJson)))
        }
        on("DELETE", """/api/v1/strength/records/(\d+)""") {
            val record = s.strength[id()] ?: throw Fail(404, "Запись не найдена.")
            if (record.userId != me.id && record.createdBy != me.id && "admin" !in me.roles) throw Fail(403)
            s.strength.remove(record.id)
            json(200, obj("ok" to true))
        }

        // ---------- schedule ----------
        on("GET", "/api/v1/schedule") { json(200, obj("ok" to true, "items" to s.slots.values.map { slotJson(it, me) })) }
        on("POST", """/api/v1/schedule/(\d+)/(signup|cancel)""") {
            val slot = s.slots[id()] ?: throw Fail(404, "Занятие не найдено.")
            val op = str("clientOperationId")
            if (op.isEmpty() || op.length > 100) throw Fail(422, "Нужен clientOperationId.")
            val key = "${me.id}:$op"
            slot.operations[key]?.let { return@on json(200, JSONObject(it)) } // a retried operation gets the same answer
            val signup = m.groupValues[2] == "signup"
            if (signup) {
                if (me.id in slot.participants) throw Fail(409, "Вы уже записаны.")
                if (slot.participants.size >= slot.capacity) throw Fail(409, "Свободных мест нет.")
                slot.participants += me.id
            } else if (!slot.participants.remove(me.id)) throw Fail(409, "Вы не записаны на это занятие.")
            val answer = slotJson(slot, me).put("ok", true).put("clientOperationId", op)
            slot.operations[key] = answer.toString()
            json(200, answer)
        }

        // ---------- news ----------
        on("GET", "/api/v1/app/news", auth = false) {
            json(200, obj("ok" to true, "items" to s.news.values.map { newsJson(it, user, full = false) }))
        }
        on("GET", """/api/v1/app/news/([A-Za-z0-9_%.-]+)""", auth = false) {
            val key = m.groupValues[1]
            val post = s.news.values.firstOrNull { it.slug == key || it.id.toString() == key } ?: throw Fail(404, "Новость не найдена.")
            json(200, obj("ok" to true, "post" to newsJson(post, user, full = true)))
        }
        on("POST", """/api/v1/app/news/(\d+)/reaction""") {
            val post = s.news[id()] ?: throw Fail(404, "Новость не найдена.")
            val reaction = reaction(body)
            if (post.reactions[me.id] == reaction) post.reactions.remove(me.id) else post.reactions[me.id] = reaction
            json(200, obj("ok" to true, "reaction" to post.reactions[me.id], "reactions" to newsReactions(post, me)))
        }
        on("GET", """/api/v1/app/news/(\d+)/comments""", auth = false) {
            val post = s.news[id()] ?: throw Fail(404, "Новость не найдена.")
            json(200, obj("ok" to true, "items" to post.comments.map { commentJson(it) }))
        }
        on("POST", """/api/v1/app/news/(\d+)/comments""") {
            val post = s.news[id()] ?: throw Fail(404, "Новость не найдена.")
            val op = str("clientOperationId").ifEmpty { null }
            post.comments.firstOrNull { op != null && it.userId == me.id && it.clientId == op }?.let {
                return@on json(200, obj("ok" to true, "comment" to commentJson(it)))
            }
            val comment = Comment(s.id(), me.id, text(body, 2000), op)
            post.comments += comment
            json(201, obj("ok" to true, "comment" to commentJson(comment)))
        }
        on("DELETE", """/api/v1/app/news/(\d+)/comments/(\d+)""") {
            val post = s.news[id()] ?: throw Fail(404, "Новость не найдена.")
            val comment = post.comments.firstOrNull { it.id == id(2) } ?: throw Fail(404, "Комментарий не найден.")
            if (comment.userId != me.id && "admin" !in me.roles) throw Fail(403)
            post.comments.remove(comment)
            json(200, obj("ok" to true))
        }
    }

    // ================= domain helpers =================
    private fun issue(user: User, remember: Boolean, sid: String? = null, refreshToken: String? = null): JSONObject {
        val family = sid?.takeIf { s.families[it]?.revoked == false } ?: hex(16).also { s.families[it] = Family(user.id, remember) }
        val refresh = refreshToken ?: "rt_${hex(32)}".also { s.refresh[it] = Refresh(family) }
        val t = System.currentTimeMillis() / 1000
        val exp = t + accessTokenTtlSeconds
        val access = jwt(accessKey, obj("sub" to user.id.toString(), "sid" to family, "iat" to t, "exp" to exp, "jti" to hex(8)))
        return obj("accessToken" to access, "refreshToken" to refresh, "expiresAtUtc" to Instant.ofEpochSecond(exp).toString(),
            "rememberMe" to (s.families[family]?.remember ?: remember), "user" to userJson(user))
    }

    private fun bearerSid(req: Req): String? =
        req.header("authorization")?.substringAfter(' ')?.let { verifyJwt(accessKey, it.trim()) }?.optString("sid")

    private fun checkCaptcha(page: String, token: String) {
        if (captchaEnabled[page] == true && !token.startsWith("ok-")) throw Fail(400, "Подтвердите, что вы не робот.")
    }

    private fun newUser(username: String, fullName: String, email: String, password: String): User =
        User((s.users.keys.maxOrNull() ?: 0) + 1, username, fullName, email, password, listOf("member"), hex(12).uppercase())
            .also { s.users[it.id] = it }

    /** The account an external provider identity signs in: the linked one, else a new account linked to it. */
    private fun providerUser(provider: String, providerUserId: String?): User {
        s.socials.firstOrNull { it.provider == provider && (providerUserId == null || it.providerUserId == providerUserId) }
            ?.let { return s.user(it.userId) }
        val pid = providerUserId ?: "$provider-${hex(4)}"
        var name = "${provider}_user"
        while (s.byName(name) != null) name = "${provider}_user${hex(2)}"
        val user = newUser(name, "Пользователь $provider", "$name@$provider.example", hex(16))
        s.socials += Social(s.id(), user.id, provider, pid, name, user.fullName)
        return user
    }

    private fun telegramRequest(q: Map<String, String>) {
        if (q["client_id"] != TELEGRAM_CLIENT_ID || q["response_type"] != "code" || q["redirect_uri"] != TELEGRAM_REDIRECT ||
            q["code_challenge_method"] != "S256" || !CHALLENGE.matches(q["code_challenge"].orEmpty()) ||
            q["state"].isNullOrBlank() || q["nonce"].isNullOrBlank() || "openid" !in q["scope"].orEmpty().split(' ')
        ) throw Fail(400, "invalid_request")
    }

    /** The live chat message the path names: room id, then message id. */
    private fun chatMessage(ctx: Ctx): ChatMsg =
        s.chat.firstOrNull { it.roomId == ctx.id(1) && it.id == ctx.id(2) && !it.deleted } ?: throw Fail(404, "Сообщение не найдено.")

    private fun peer(ctx: Ctx): User {
        val peer = s.users[ctx.id().toInt()] ?: throw Fail(404, "Пользователь не найден.")
        if (peer.id == ctx.me.id) throw Fail(422, "Нельзя писать себе.")
        return peer
    }

    private fun clientId(body: JSONObject, key: String): String =
        body.optString(key).trim().takeIf { it.length in 1..100 } ?: throw Fail(422, "Нужен $key.")

    private fun text(body: JSONObject, max: Int = 4000): String =
        body.optString("text").trim().takeIf { it.length in 1..max } ?: throw Fail(422, "Текст: от 1 до $max символов.")

    private fun reaction(body: JSONObject): String =
        body.optString("reaction").trim().takeIf { it.length in 1..32 && it.none(Char::isWhitespace) } ?: throw Fail(422, "Некорректная реакция.")

    private fun messageBody(body: JSONObject): Pair<String, JSONArray> {
        val raw = body.optJSONArray("attachments") ?: JSONArray()
        if (raw.length() > 10) throw Fail(422, "Не больше 10 вложений.")
        val attachments = JSONArray()
        for (i in 0 until raw.length()) {
            val a = raw.optJSONObject(i) ?: throw Fail(422, "Некорректное вложение.")
            val url = a.optString("url").trim()
            if (a.optString("type") !in ATTACHMENT_TYPES || url.isEmpty() || url.length > 2000) throw Fail(422, "Некорректное вложение.")
            val label = if (a.isNull("label")) "" else a.optString("label").trim() // left out when blank: the app reads "null" as a label
            attachments.put(obj("type" to a.optString("type"), "url" to url).also { if (label.isNotEmpty()) it.put("label", label.take(200)) })
        }
        val text = body.optString("text").trim()
        if (text.length > 4000 || text.isEmpty() && attachments.length() == 0) throw Fail(422, "Пустое сообщение.")
        return text to attachments
    }

    private fun addStrength(owner: User, by: User, body: JSONObject): Strength {
        val exercise = body.optString("exercise").trim()
        val weight = body.optDouble("weightKg")
        val reps = body.optInt("reps")
        val date = body.optString("date").trim().ifEmpty { LocalDate.now().toString() }
        if (exercise.length !in 1..100) throw Fail(422, "Укажите упражнение.")
        if (weight.isNaN() || weight <= 0 || weight > 1000) throw Fail(422, "Вес: от 0 до 1000 кг.")
        if (reps !in 1..1000) throw Fail(422, "Повторы: от 1 до 1000.")
        if (runCatching { LocalDate.parse(date) }.isFailure) throw Fail(422, "Дата: ГГГГ-ММ-ДД.")
        return Strength(s.id(), owner.id, exercise, weight, reps, date, by.id).also { s.strength[it.id] = it }
    }

    private fun <T> page(all: List<T>, id: (T) -> Long, req: Req): Pair<List<T>, Boolean> {
        val limit = (req.query["limit"]?.toIntOrNull() ?: 50).coerceIn(1, 300)
        val before = req.query["beforeId"]?.toLongOrNull()?.takeIf { it > 0 }
        val older = all.sortedBy(id).filter { before == null || id(it) < before }
        return older.takeLast(limit) to (older.size > limit)
    }

    // ================= JSON views =================
    private fun userJson(u: User) = obj("id" to u.id, "username" to u.username, "fullName" to u.fullName, "avatarUrl" to u.avatarUrl,
        "primaryRole" to u.primaryRole, "roles" to u.roles)

    private fun profileJson(u: User) = obj("id" to u.id, "username" to u.username, "fullName" to u.fullName, "email" to u.email,
        "avatarUrl" to u.avatarUrl, "coverUrl" to u.coverUrl, "sex" to u.profile["sex"], "birthdate" to u.profile["birthdate"],
        "heightCm" to u.profile["heightCm"], "referralCode" to u.referralCode).also { o -> PROFILE_TEXT.forEach { o.put(it, u.profile[it] ?: JSONObject.NULL) } }

    private fun author(id: Int) = s.users[id].let { obj("id" to id, "username" to it?.username, "fullName" to it?.fullName, "avatarUrl" to it?.avatarUrl) }

    private fun reactionsJson(map: Map<String, Set<Int>>, me: User) =
        map.map { (r, users) -> obj("reaction" to r, "count" to users.size, "mine" to (me.id in users)) }

    private fun chatJson(msg: ChatMsg, me: User) = obj("id" to msg.id, "roomId" to msg.roomId, "userId" to msg.userId,
        "author" to author(msg.userId), "createdAt" to msg.createdAt, "editedAt" to msg.editedAt, "parentId" to msg.parentId,
        "clientMessageId" to msg.clientId, "body" to obj("text" to msg.text, "attachments" to msg.attachments),
        "reactions" to reactionsJson(msg.reactions, me))

    private fun pmJson(pm: Pm, me: User) = obj("id" to pm.id, "senderId" to pm.senderId, "receiverId" to pm.receiverId,
        "isMine" to (pm.senderId == me.id), "isRead" to pm.read, "createdAt" to pm.createdAt, "editedAt" to pm.editedAt,
        "clientMessageId" to pm.clientId, "body" to obj("text" to pm.text, "attachments" to pm.attachments))

    private fun callJson(c: Call) = obj("id" to c.id, "uuid" to c.uuid, "status" to c.status, "mode" to c.mode,
        "callerUsername" to s.users[c.callerId]?.username, "calleeUsername" to s.users[c.calleeId]?.username,
        "url" to "/aspnet/messages/call?user=${enc(s.users[c.callerId]?.username.orEmpty())}&mode=${c.mode}&autojoin=1")

    private fun mediaJson(media: Media, me: User) = "/api/v1/galleries/media/${media.id}".let { base ->
        obj("id" to media.id, "albumId" to media.albumId, "type" to if (media.video) "video" else "photo", "mimeType" to media.type,
            "fileName" to media.fileName, "sizeBytes" to media.bytes.size, "url" to "$base/file", "thumbnailUrl" to "$base/thumbnail",
            "posterUrl" to if (media.video) "$base/poster" else null, "downloadUrl" to "$base/download",
            "likes" to media.likes.size, "liked" to (me.id in media.likes))
    }

    private fun commentJson(c: Comment) = obj("id" to c.id, "userId" to c.userId, "author" to author(c.userId), "text" to c.text, "createdAt" to c.createdAt)

    private fun strengthJson(r: Strength) = obj("id" to r.id, "userId" to r.userId, "exercise" to r.exercise, "weightKg" to r.weightKg,
        "reps" to r.reps, "date" to r.date, "createdBy" to r.createdBy)

    private fun slotJson(slot: Slot, me: User) = obj("itemId" to slot.id, "title" to slot.title, "startsAt" to slot.startsAt,
        "capacity" to slot.capacity, "participants" to slot.participants.size, "freePlaces" to slot.capacity - slot.participants.size,
        "signedUp" to (me.id in slot.participants))

    private fun newsReactions(post: News, me: User?) = post.reactions.entries.groupBy({ it.value }, { it.key })
        .map { (r, users) -> obj("reaction" to r, "count" to users.size, "mine" to (me != null && me.id in users)) }

    private fun newsJson(post: News, me: User?, full: Boolean) = obj("id" to post.id, "slug" to post.slug, "title" to post.title,
        "summary" to post.body.take(80), "publishedAt" to post.publishedAt, "reactions" to newsReactions(post, me),
        "myReaction" to me?.let { post.reactions[it.id] }, "commentsCount" to post.comments.size).also { if (full) it.put("body", post.body) }

    // ================= low-level helpers =================
    private fun obj(vararg kv: Pair<String, Any?>): JSONObject = JSONObject().apply { kv.forEach { (k, v) -> put(k, v.j()) } }
    private fun Any?.j(): Any = when (this) {
        null -> JSONObject.NULL
        is List<*> -> JSONArray().also { a -> forEach { a.put(it.j()) } }
        else -> this
    }
    private fun json(status: Int, body: Any) = Res(status, body.toString().toByteArray(Charsets.UTF_8), "application/json; charset=utf-8")
    private fun html(status: Int, text: String, tag: String = "p") = Res(status, ("<!doctype html><html><head><meta charset=\"utf-8\">" +
        "<title>Weldaro</title></head><body><$tag>${esc(text)}</$tag></body></html>").toByteArray(Charsets.UTF_8), "text/html; charset=utf-8")
    /** The site's stand-in page: names the host, path and query it was asked for. */
    private fun page(req: Req) = html(200, "Weldaro stub page ${req.host}${req.path}${req.rawQuery?.let { "?$it" } ?: ""}", "h1")
    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8").replace("+", "%20")
    private fun form(text: String): Map<String, String> = text.split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }
    private fun now() = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()
    private fun hex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }
    private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    private fun s256(verifier: String) = b64(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))
    private fun hmac(key: ByteArray, data: String) = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }
        .doFinal(data.toByteArray(Charsets.UTF_8))

    private fun jwt(key: ByteArray, payload: JSONObject): String {
        val head = b64("""{"alg":"HS256","typ":"JWT"}""".toByteArray()) + "." + b64(payload.toString().toByteArray(Charsets.UTF_8))
        return head + "." + b64(hmac(key, head))
    }

    /** The payload of an HS256 token signed with [key] and not yet expired, else null. */
    private fun verifyJwt(key: ByteArray, token: String): JSONObject? = runCatching {
        val parts = token.split('.')
        require(parts.size == 3 && MessageDigest.isEqual(b64(hmac(key, "${parts[0]}.${parts[1]}")).toByteArray(), parts[2].toByteArray()))
        JSONObject(String(Base64.getUrlDecoder().decode(parts[1]), Charsets.UTF_8))
            .takeIf { it.optLong("exp") > System.currentTimeMillis() / 1000 }
    }.getOrNull()

    /** The multipart part named "file". */
    private fun filePart(req: Req): Part {
        val boundary = Regex("boundary=\"?([^\";]+)\"?").find(req.header("content-type").orEmpty())?.groupValues?.get(1)
            ?: throw Fail(400, "Ожидалась форма multipart.")
        val body = req.body
        val delimiter = "\r\n--$boundary".toByteArray()
        var at = body.indexOf("--$boundary".toByteArray(), 0)
        while (at >= 0) {
            val start = at + delimiter.size - 2
            if (start + 2 > body.size || body[start] == '-'.code.toByte()) break
            val headEnd = body.indexOf("\r\n\r\n".toByteArray(), start)
            if (headEnd < 0) break
            val head = String(body, start, headEnd - start, Charsets.UTF_8)
            val end = body.indexOf(delimiter, headEnd + 4).takeIf { it >= 0 } ?: break
            val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
            if (name == "file") return Part(name, Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1).orEmpty().ifBlank { "file" },
                Regex("(?i)content-type:\\s*([^\\r\\n;]+)").find(head)?.groupValues?.get(1)?.trim()?.lowercase() ?: "application/octet-stream",
                body.copyOfRange(headEnd + 4, end))
            at = end + 2
        }
        throw Fail(400, "В форме нет файла.")
    }

    private fun ByteArray.indexOf(what: ByteArray, from: Int): Int {
        outer@ for (i in maxOf(0, from)..size - what.size) {
            for (j in what.indices) if (this[i + j] != what[j]) continue@outer
            return i
        }
        return -1
    }

    /** Keeps uploaded bytes and returns the absolute URL that serves them. */
    private fun store(req: Req, part: Part): String {
        val key = hex(16)
        s.blobs[key] = Blob(part.fileName, part.type, part.bytes)
        val safe = part.fileName.replace(Regex("[^A-Za-z0-9._-]"), "_").take(120).ifEmpty { "file" }
        return "https://${req.host.ifEmpty { PRIMARY_HOST }}/uploads/$key/$safe"
    }

    /** 200 with the whole body, or 206 with Content-Range for one byte range (416 when it cannot be met). */
    private fun ranged(req: Req, bytes: ByteArray, type: String, extra: Map<String, String> = emptyMap()): Res {
        val headers = extra + mapOf("Accept-Ranges" to "bytes", "X-Content-Type-Options" to "nosniff", "Cache-Control" to "private, max-age=60")
        val m = Regex("""bytes=(\d*)-(\d*)""").matchEntire(req.header("range")?.trim().orEmpty())
        if (m == null || m.groupValues[1].isEmpty() && m.groupValues[2].isEmpty()) return Res(200, bytes, type, headers)
        val n = bytes.size.toLong()
        val (a, b) = m.destructured
        val start = if (a.isEmpty()) maxOf(0L, n - (b.toLongOrNull() ?: 0L)) else a.toLongOrNull() ?: n
        val end = if (a.isEmpty() || b.isEmpty()) n - 1 else minOf(b.toLongOrNull() ?: n, n - 1)
        if (start >= n || start > end || a.isEmpty() && b.toLongOrNull() == 0L) return Res(416, ByteArray(0), null, headers + ("Content-Range" to "bytes */$n"))
        return Res(206, bytes.copyOfRange(start.toInt(), end.toInt() + 1), type, headers + ("Content-Range" to "bytes $start-$end/$n"))
    }

    /** An RGB PNG written by hand (no AWT needed). */
    private fun png(w: Int, h: Int, rgb: (Int, Int) -> Int): ByteArray {
        val raw = ByteArrayOutputStream()
        for (y in 0 until h) {
            raw.write(0)
            for (x in 0 until w) rgb(x, y).let { raw.write(it shr 16 and 255); raw.write(it shr 8 and 255); raw.write(it and 255) }
        }
        val out = ByteArrayOutputStream()
        val data = DataOutputStream(out)
        out.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
        fun chunk(type: String, bytes: ByteArray) {
            val crc = CRC32().apply { update(type.toByteArray()); update(bytes) }
            data.writeInt(bytes.size); data.write(type.toByteArray()); data.write(bytes); data.writeInt(crc.value.toInt())
        }
        chunk("IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(byteArrayOf(8, 2, 0, 0, 0)).array())
        chunk("IDAT", ByteArrayOutputStream().also { DeflaterOutputStream(it).use { d -> d.write(raw.toByteArray()) } }.toByteArray())
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }

    /** A PNG at most 64 px wide or high, or the original bytes when they cannot be decoded. */
    private fun thumbnail(bytes: ByteArray): ByteArray = runCatching {
        val src = ImageIO.read(bytes.inputStream())!!
        val step = maxOf(1, (maxOf(src.width, src.height) + 63) / 64)
        png(maxOf(1, src.width / step), maxOf(1, src.height / step)) { x, y -> src.getRGB(x * step, y * step) and 0xFFFFFF }
    }.getOrDefault(bytes)

    /**
     * The archive only looks like an APK. A real APK holds its manifest as binary XML, a complete
     * dex file and a signature, and Android's package installer rejects unsigned packages. So this
     * file serves only the download itself, not an install.
     */
    private fun apk(versionCode: Int): ByteArray = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { zip ->
            zip.putNextEntry(ZipEntry("AndroidManifest.xml"))
            zip.write("<manifest package=\"ru.weldaro.app\" versionCode=\"$versionCode\"/>".toByteArray())
            zip.closeEntry()
            zip.putNextEntry(ZipEntry("classes.dex"))
            zip.write("dex\n035\u0000".toByteArray())
            zip.closeEntry()
        }
    }.toByteArray()

    private var s = Store() // last: the seed uses the constants above
}
