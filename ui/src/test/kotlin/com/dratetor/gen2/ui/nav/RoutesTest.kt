/*
 * Checks that Routes.hash percent-encodes names and ids in the hash, and that Routes.parse decodes
 * them back to the same route.
 */
package com.dratetor.gen2.ui.nav

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class RoutesTest {
    @Test
    fun percentCodingKeepsNamesWhole() {
        // The slash and the non-ASCII character in fromId are percent-encoded, so the id cannot
        // split into extra path segments.
        val route = Route.ScreenRow("Sales Board", null, from = "Contact", fromId = "a/b€")
        val hash = Routes.hash(route)
        assertEquals("#/screen/Sales%20Board/new?from=Contact&fromId=a%2Fb%E2%82%AC", hash)
        assertEquals(route, Routes.parse(hash))
        // The %20 in a plain row hash decodes back to the space in the id.
        assertEquals(Route.Row("Contact", "7 8"), Routes.parse("#/Contact/7%208"))
    }
}
