package com.dratetor.gen2.ui.nav

import com.dratetor.gen2.ui.percentDecoded
import com.dratetor.gen2.ui.percentEncoded

/**
 * Bidirectional map between the browser URL hash and [Route].
 *
 *   #/                              Home
 *   #/<entity>                      entity list      e.g. #/Contact
 *   #/<entity>/<pid>                entity row       new record: #/Contact/new
 *   #/menu/<group>                  screen group     e.g. #/menu/Sales
 *   #/screen/<name>                 screen           e.g. #/screen/SalesKanban
 *   #/screen/<name>/<pid>           screen over a record   #/screen/SalesKanban/42
 *   #/screen/<name>/new?from=e&fromId=id   new screen row, optionally linked to a source record
 *   #/legal/<doc>                   legal document
 *   #/signin #/signup #/verify #/forgot …   the account flows
 *   #/<name>?k=v&…                  parameterised account page
 *
 * Any other lowercase first segment falls back to the sign-in page.
 */
object Routes {

    fun parse(hash: String): Route {
        val raw = hash.removePrefix("#").removePrefix("/")
        val pathAndQuery = raw.substringBefore('?')
        val query = raw.substringAfter('?', "")
        // Duplicate keys keep the last value; a key without '=' maps to "". '+' becomes a space
        // before decoding, so an encoded %2B stays a literal plus.
        val params = query.split('&').filter { it.isNotEmpty() }.associate {
            percentDecoded(it.substringBefore('=').replace('+', ' ')) to
                percentDecoded(it.substringAfter('=', "").replace('+', ' '))
        }
        // Splitting before decoding keeps an encoded %2F inside one segment. Empty segments are
        // dropped, so "#//Contact" parses like "#/Contact".
        val segs = pathAndQuery.split('/').filter { it.isNotEmpty() }.map(::percentDecoded)
        val first = segs.firstOrNull() ?: return Route.Home
        return when (first) {
            "screen" -> {
                val name = segs.getOrNull(1) ?: return Route.Home
                val pid = segs.getOrNull(2) ?: return Route.Screen(name)
                return if (pid == NEW) {
                    // An empty from or fromId counts as absent, and the link is kept only when
                    // both are present.
                    val from = params["from"]?.ifEmpty { null }
                    val fromId = params["fromId"]?.ifEmpty { null }
                    if (from != null && fromId != null) {
                        Route.ScreenRow(name = name, pid = null, from = from, fromId = fromId)
                    } else {
                        Route.ScreenRow(name = name, pid = null)
                    }
                } else {
                    Route.ScreenRow(name = name, pid = pid)
                }
            }
            GROUP -> segs.getOrNull(1)?.let { Route.Group(it) } ?: Route.Home
            LEGAL -> Route.Legal(segs.getOrNull(1))
            else -> {
                // Safe because empty segments were filtered out. An uppercase initial marks an
                // entity name.
                if (first.first().isUpperCase()) {
                    when {
                        segs.size == 1 -> Route.List(first)
                        // A pid spelled "new" always means a new record, which matches hash
                        // writing NEW for a null pid.
                        segs.getOrNull(1) == NEW -> Route.Row(first, null)
                        else -> Route.Row(first, segs[1])
                    }
                } else {
                    // Unknown lowercase pages become sign-in but keep their query params.
                    val page = if (first in ACCOUNT_SCREENS) first else "signin"
                    Route.Account(page, params)
                }
            }
        }
    }

    fun hash(route: Route): String = when (route) {
        Route.Home -> "#/"
        is Route.List -> "#/${route.entity.percentEncoded()}"
        is Route.Row -> "#/${route.entity.percentEncoded()}/${(route.pid ?: NEW).percentEncoded()}"
        is Route.Group -> "#/$GROUP/${route.name.percentEncoded()}"
        is Route.Screen -> "#/$SCREEN/${route.name.percentEncoded()}"
        is Route.ScreenRow -> {
            val base = "#/$SCREEN/${route.name.percentEncoded()}/${(route.pid ?: NEW).percentEncoded()}"
            // The source link is written only for new rows, the only case parse reads it.
            if (route.pid == null && route.from != null && route.fromId != null) {
                "$base?from=${route.from.percentEncoded()}&fromId=${route.fromId.percentEncoded()}"
            } else {
                base
            }
        }
        is Route.Legal -> "#/$LEGAL" + (route.doc?.let { "/${it.percentEncoded()}" } ?: "")
        is Route.Account -> {
            val q = route.params
                .entries.joinToString("&") { (k, v) -> "${k.percentEncoded()}=${v.percentEncoded()}" }
            "#/${route.name}" + if (q.isEmpty()) "" else "?$q"
        }
    }

    private const val NEW = "new"
    private const val GROUP = "menu"
    private const val SCREEN = "screen"
    private const val LEGAL = "legal"

    /** Every first segment that is an account/flow page rather than an entity. */
    val ACCOUNT_SCREENS = setOf(
        "signin", "signup", "verify", "forgot", "reset", "accept-invite", "confirm-email",
    )
}
