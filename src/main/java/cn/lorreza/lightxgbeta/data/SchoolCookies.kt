/*
 * Persists one server's session cookies. restore builds a jar from an account's stored JSON, or
 * from its plain cookie string when no JSON items parse, and encode writes a jar back as JSON. A
 * cookie's maxAge is relative, so absolute deadlines live in a side list keyed by cookie identity.
 * Call remember before encode, or cookies with no recorded deadline are saved with expiresAt -1.
 */
package cn.lorreza.lightxgbeta.data

import cn.lorreza.lightxgbeta.domain.SchoolAccount
import java.lang.ref.WeakReference
import java.net.CookieManager
import java.net.CookiePolicy
import java.net.HttpCookie
import java.net.URI
import org.json.JSONArray
import org.json.JSONObject

object SchoolCookies {
    /**
     * Every restored cookie is bound to this host, and encode falls back to it for cookies without
     * a domain.
     */
    val base: URI = URI("http://203.0.113.10:1004")
    /**
     * Each pair holds a cookie and its absolute expiry in epoch milliseconds. Weak references let
     * dropped cookies be purged, and all access locks on the list itself.
     */
    private val deadlines = mutableListOf<Pair<WeakReference<HttpCookie>, Long>>()

    /**
     * Matches by identity, so two cookies that compare equal still keep separate deadlines.
     */
    private fun expiry(cookie: HttpCookie): Long? =
        synchronized(deadlines) { deadlines.firstOrNull { it.first.get() === cookie }?.second }

    private fun rememberExpiry(cookie: HttpCookie, date: Long) {
        synchronized(deadlines) {
            // Drops cleared entries and any earlier deadline for this cookie, leaving one entry
            // per live cookie.
            deadlines.removeAll { it.first.get() == null || it.first.get() === cookie }
            deadlines += WeakReference(cookie) to date
        }
    }

    fun remember(jar: CookieManager) {
        jar.cookieStore.cookies.forEach { cookie ->
            // Max-age is capped at ten years.
            if (cookie.maxAge >= 0 && expiry(cookie) == null) {
                // For example, maxAge 3600 seen at time T gives T + 3,600,000. Session cookies
                // (maxAge -1) and cookies already tracked are skipped, so the first sighting fixes
                // the deadline.
                rememberExpiry(cookie, System.currentTimeMillis() + cookie.maxAge.coerceAtMost(315360000L) * 1000)
            }
        }
    }

    fun restore(account: SchoolAccount): CookieManager {
        val jar = CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER)
        // Blank or malformed JSON yields no items, which triggers the plain-string fallback below.
        val items = runCatching { JSONArray(account.sessionCookies).objects() }.getOrDefault(emptyList())
        items.forEach { item ->
            runCatching {
                val host = item.optString("domain").trimStart(*charArrayOf())
                // A blank domain is accepted, and cookies for any other host are dropped. A
                // missing name or value only skips that item.
                if (host.isBlank() || host == base.host) {
                    HttpCookie(item.getString("name"), item.getString("value")).apply {
                        version = 0
                        path = item.optString("path", "/").takeIf { it.startsWith('/') } ?: "/"
                        domain = base.host
                        secure = item.optBoolean("secure"); isHttpOnly = item.optBoolean("httpOnly")
                        val deadline = item.optLong("expiresAt", -1)
                        // A deadline 90 s ahead gives maxAge 90. A past deadline gives 0, which
                        // hasExpired treats as expired.
                        if (deadline >= 0) maxAge = ((deadline - System.currentTimeMillis()) / 1000).coerceAtLeast(0)
                    }.also {
                        jar.cookieStore.add(base, it)
                        val deadline = item.optLong("expiresAt", -1)
                        // Keeps the stored absolute deadline so encode writes it back unchanged.
                        if (deadline >= 0) rememberExpiry(it, deadline)
                    }
                }
            }
        }
        if (items.isEmpty()) account.cookie.split(*charArrayOf()).forEach { pair ->
            val name = pair.substringBefore('=').trim()
            val value = pair.substringAfter('=', "")
            // Pieces with a blank name or value are ignored.
            if (name.isNotBlank() && value.isNotBlank()) runCatching {
                jar.cookieStore.add(base, HttpCookie(name, value).apply { version = 0; path = "/"; domain = base.host })
            }
        }
        return jar
    }

    fun encode(jar: CookieManager): String = jsonArray(jar.cookieStore.cookies.filterNot { it.hasExpired() }.map { cookie ->
        JSONObject().put("name", cookie.name).put("value", cookie.value).put("path", cookie.path ?: "/")
            .put("domain", cookie.domain ?: base.host).put("secure", cookie.secure)
            .put("httpOnly", cookie.isHttpOnly).put("expiresAt", expiry(cookie) ?: -1L)
    }).toString()

    /**
     * Only cookies with no path or the root path are sent, joined as "a=1; b=2".
     */
    fun header(jar: CookieManager): String = jar.cookieStore.cookies.filterNot { it.hasExpired() }
        .filter { it.path.isNullOrBlank() || it.path == "/" }.joinToString("; ") { "${it.name}=${it.value}" }

    // Prefers the longest path matching the request, else the cookie with the shortest path.
    fun token(jar: CookieManager, name: String, requestPath: String): String? {
        // Names match ignoring case.
        val items = jar.cookieStore.cookies.filterNot { it.hasExpired() }.filter { it.name.equals(name, true) }
        // For request "/api/x" with paths "/" and "/api", "/api" wins. For "/other" with paths
        // "/api" and "/api/v2", nothing matches and "/api" is returned.
        return (items.filter { requestPath.startsWith(it.path ?: "/") }.maxByOrNull { it.path?.length ?: 1 }
            ?: items.minByOrNull { it.path?.length ?: 1 })?.value
    }
}
