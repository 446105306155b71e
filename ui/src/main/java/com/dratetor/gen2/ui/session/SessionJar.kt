package com.dratetor.gen2.ui.session

import io.ktor.client.plugins.cookies.CookiesStorage
import io.ktor.http.Cookie
import io.ktor.http.CookieEncoding
import io.ktor.http.Url
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlin.concurrent.Volatile
import kotlin.time.Clock

/**
 * The session cookies, persisted through the vault.
 *
 * Path matching (a cookie for `/fs` is not sent to every page on the host),
 * `max-age` (which takes precedence over `expires`), and host-only vs domain
 * cookies are all respected.
 */
internal object SessionJar : CookiesStorage {

    @Serializable
    private data class Kept(
        val name: String,
        val value: String,
        /** The host, or — for a domain cookie — the domain without its leading dot. */
        val domain: String,
        /** A cookie with no `Domain` attribute matches its host and nothing else. */
        val hostOnly: Boolean,
        val path: String,
        /** Epoch millis, or null for a session cookie. */
        val expires: Long? = null,
        val secure: Boolean = false,
        val httpOnly: Boolean = false,
    )

    private val format = Json { ignoreUnknownKeys = true }
    private val serializer = ListSerializer(Kept.serializer())
    private val writing = Mutex()

    // The decoded cookies, read from the vault on first use.
    private val cookies: List<Kept>
        get() = loaded ?: read().also { loaded = it }
    @Volatile
    private var loaded: List<Kept>? = null

    private fun read(): List<Kept> = runCatching {
        // A missing or undecodable vault entry yields an empty jar.
        vaultRead()?.let { format.decodeFromString(serializer, it) }.orEmpty()
    }.getOrDefault(emptyList())

    override suspend fun get(requestUrl: Url): List<Cookie> =
        live(requestUrl).map { Cookie(it.name, it.value, CookieEncoding.RAW, domain = it.domain, path = it.path) }

    override suspend fun addCookie(requestUrl: Url, cookie: Cookie) {
        val host = requestUrl.host.lowercase()
        // ".Example.com" becomes "example.com"; a blank Domain counts as absent, making the cookie
        // host-only.
        val declaredDomain = cookie.domain?.trim()?.removePrefix(".")?.lowercase()?.ifEmpty { null }
        // The server may not set a cookie for a domain it doesn't own.
        if (declaredDomain != null && !domainMatches(host, declaredDomain)) return

        val now = now()
        // Max-age is in seconds and wins over expires; max-age 3600 gives now + 3,600,000 ms. Zero
        // or negative gives a time at or before now, which deletes the cookie.
        val expiresAt = cookie.maxAge?.let { now + it * 1000L } ?: cookie.expires?.timestamp
        // A Path not starting with "/" falls back to the default path.
        val kept = Kept(
            name = cookie.name,
            value = cookie.value,
            domain = declaredDomain ?: host,
            hostOnly = declaredDomain == null,
            path = cookie.path?.takeIf { it.startsWith("/") } ?: defaultPath(requestUrl),
            expires = expiresAt,
            secure = cookie.secure,
            httpOnly = cookie.httpOnly,
        )
        // Serialises read-modify-write so concurrent addCookie calls don't drop each other's
        // changes; readers see whole replaced lists.
        writing.withLock {
            // A cookie with the same name, domain and path is replaced. An already-expired one
            // only removes its match, and other expired entries are pruned while rewriting.
            val merged = cookies.filterNot { it.name == kept.name && it.domain == kept.domain && it.path == kept.path }
                .let { if (expiresAt != null && expiresAt <= now) it else it + kept }
                .filterNot { it.expires != null && it.expires <= now }
            // Memory is updated before the vault write, so a failed write still leaves the cookie
            // in effect for this run.
            loaded = merged
            runCatching { vaultWrite(format.encodeToString(serializer, merged)) }
        }
    }

    /** The live value of [name] for [url]. */
    fun value(name: String, url: Url): String? = live(url).lastOrNull { it.name == name }?.value

    /** The live `name=value` pairs for [url]. */
    fun pairs(url: Url): List<Pair<String, String>> = live(url).map { it.name to it.value }

    override fun close() {}

    /** Everything that may be sent to [url], the shortest path first. */
    private fun live(url: Url): List<Kept> {
        val host = url.host.lowercase()
        val path = url.encodedPath.ifEmpty { "/" }
        // Secure cookies are withheld from plain http.
        val https = url.protocol.name == "https"
        val now = now()
        return cookies
            .filterNot { it.expires != null && it.expires <= now }
            .filter { it.hostOnly && host == it.domain || !it.hostOnly && domainMatches(host, it.domain) }
            .filter { pathMatches(path, it.path) }
            .filterNot { it.secure && !https }
            .sortedBy { it.path.length }
    }

    /** Domain matching: equal, or [domain] preceded by a `.`. */
    private fun domainMatches(host: String, domain: String): Boolean =
        host == domain || host.endsWith(".$domain")

    /** Path matching: equal, or [cookiePath] as a prefix ending at a `/`. */
    private fun pathMatches(path: String, cookiePath: String): Boolean =
        path == cookiePath ||
            path.startsWith(cookiePath) && (cookiePath.endsWith("/") || path[cookiePath.length] == '/')

    /** Default path: everything up to the last `/` of the request path. */
    private fun defaultPath(url: Url): String {
        val path = url.encodedPath
        // This counts slashes: "/login" has one and gives "/", while "/fs/list" gives "/fs".
        val lastSlash = path.count { it == '/' }
        return if (!path.startsWith("/") || lastSlash <= 1) "/" else path.substringBeforeLast('/')
    }

    private fun now(): Long = Clock.System.now().toEpochMilliseconds()
}
