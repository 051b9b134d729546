/*
 * Resolves which of a fixed list of API origins the app uses. baseFor sends trusted URLs through
 * the lazily created shared instance's select. select reuses its last pick until the time window
 * runs out or the network generation changes, and otherwise probes the candidates in order. Each
 * probe is one GET that must return a small JSON body naming the expected application and
 * transport version 1. invalidate only bumps a counter, so the new check waits for the next
 * select.
 */
package ru.weldaro.app.nativeui

/**
 * Picks the first trusted origin that passes the identity probe, trying the current one first.
 * A successful choice is cached for [ttlMs]; a failed round is retried after at most 5 seconds,
 * and [invalidate] forces a new check.
 */
internal class NativeApiOrigin(
    private val probe: (String) -> Boolean = ::probeIdentity,
    private val now: () -> Long = { System.nanoTime() / 1_000_000 },
    private val ttlMs: Long = 60_000L,
) {
    // Volatile so that current() can read it without taking the lock that select holds.
    @Volatile private var selected = PRIMARY
    // Long.MIN_VALUE means no round has run yet, so the first select always probes.
    private var checkedAt = Long.MIN_VALUE
    // Atomic so that invalidate can bump it without the lock, even while a select is probing.
    private val networkGeneration = java.util.concurrent.atomic.AtomicLong()
    private var checkedGeneration = Long.MIN_VALUE
    private var validFor = ttlMs

    @Synchronized
    fun select(): String {
        val current = now()
        val generation = networkGeneration.get()
        // A negative difference counts as stale too. Example: with ttlMs 60000 and checkedAt 1000,
        // a now of 61000 gives 60000, which is outside 0 until 60000, so a new round runs.
        if (checkedGeneration == generation && checkedAt != Long.MIN_VALUE && current - checkedAt in 0 until validFor) {
            return selected
        }
        // The current pick goes first, then ORIGINS in order, with distinct dropping the repeat. A
        // probe that throws counts as a failure. The lock is held for the whole round, so other
        // callers wait on these network calls.
        val found = (listOf(selected) + ORIGINS).distinct()
            .firstOrNull { runCatching { probe(it) }.getOrDefault(false) }
        if (found != null) selected = found
        // If every probe fails, the previous pick is kept and the retry window shrinks: a ttlMs of
        // 60000 gives 5000.
        validFor = if (found != null) ttlMs else minOf(ttlMs, 5_000L)
        checkedAt = current
        // This stores the generation read before probing, so an invalidate during the round still
        // forces another check.
        checkedGeneration = generation
        return selected
    }

    fun invalidate() {
        networkGeneration.incrementAndGet()
    }

    fun current(): String = selected

    companion object {
        const val PRIMARY = "https://xn--73-dlchgafpc3c.xn--p1ai"
        const val MIRROR = "https://mirror-origin.example"
        val DIRECT_IP: String = System.getProperty("weldaro.directIp", "https://203.0.113.10")
        val ORIGINS = listOf(PRIMARY, MIRROR, DIRECT_IP)
        val shared: NativeApiOrigin by lazy {
            NativeApiOrigin()
        }

        /**
         * Untrusted strings come back unchanged, and any trusted origin is replaced by the current
         * pick.
         */
        fun baseFor(raw: String): String = if (trusted(raw)) shared.select() else raw

        // A bare https origin (no user info, query, fragment or path) whose host is one of ORIGINS.
        fun trusted(raw: String): Boolean = runCatching {
            val uri = java.net.URI(raw)
            uri.scheme == "https" && uri.rawUserInfo == null && uri.rawQuery == null &&
                uri.rawFragment == null && (uri.port == -1 || uri.port == 443) &&
                (uri.rawPath ?: "") in setOf("", "/") &&
                ORIGINS.any { java.net.URI(it).host.equals(uri.host, ignoreCase = true) }
        }.getOrDefault(false)

        // Checks that the origin's connectivity endpoint answers with this app's identity.
        fun probeIdentity(origin: String): Boolean {
            if (!trusted(origin)) return false
            return (java.net.URL("${origin.trimEnd('/')}/api/v1/app/connectivity")
                .openConnection() as java.net.HttpURLConnection).run {
                try {
                    // A redirect shows up as a non-200 code and is rejected, not followed.
                    instanceFollowRedirects = false
                    connectTimeout = 1_800
                    readTimeout = 1_800
                    useCaches = false
                    setRequestProperty("Accept", "application/json")
                    // Any parameter after ';', such as charset, is ignored when the media type is
                    // compared.
                    if (responseCode != 200 || contentType.orEmpty().substringBefore(';')
                            .equals("application/json", ignoreCase = true).not()) {
                        return@run false
                    }
                    // Bodies longer than 2048 bytes are treated as empty.
                    val body = inputStream.use {
                        // The one extra byte past 2048 shows that a body is too long without
                        // reading all of it.
                        val buffer = ByteArray(2_049)
                        var read = 0
                        while (read < buffer.size) {
                            val next = it.read(buffer, read, buffer.size - read)
                            if (next < 0) break
                            read += next
                        }
                        if (read > 2_048) "" else String(buffer, 0, read, Charsets.UTF_8)
                    }
                    Regex("\"applicationId\"\\s*:\\s*\"ru\\.dvizhenie73\\.app\"").containsMatchIn(body) &&
                        Regex("\"transportVersion\"\\s*:\\s*1(?:[,}\\s])").containsMatchIn(body)
                } catch (e: Exception) {
                    false
                } finally {
                    disconnect()
                }
            }
        }
    }
}
