package com.dratetor.gen2.ui.flow

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

/** Resolve the menu for a station read. Rows in hand are used as they are;
 *  otherwise, with parents to follow, the linked rows are fetched first.
 *  A single row with an id and nothing more opens its detail directly;
 *  anything else is shown as a menu. With neither rows nor parents the
 *  menu is left unchanged. */
internal suspend fun chooseFlowMenu(
    from: StationRead,
    station: FlowStation,
    gql: GraphQLFlowReader,
    navigate: (screen: String, baseId: String) -> Unit,
    menuState: MutableState<Menu?>,
) {
    val rows: List<JsonObject>
    val more: Int
    when {
        from.rows != null -> { rows = from.rows; more = from.more }
        from.parents != null -> {
            // Show an empty menu while the linked rows are fetched.
            menuState.value = Menu(station = station, rows = null, more = 0)
            val found = gql.linked(station = station, parents = from.parents)
            // A null fetch result becomes an empty menu, replacing the loading state.
            rows = found?.rows ?: emptyList()
            more = found?.more ?: 0
        }
        else -> return
    }
    // With more > 0 a menu is shown even for one row.
    if (rows.size == 1 && more == 0 && idOf(rows.first()).isNotEmpty()) {
        // Clears the loading menu set during the fetch, so it does not stay open after navigating.
        menuState.value = null
        navigate(station.screen, idOf(rows.first()))
    } else {
        menuState.value = Menu(station = station, rows = rows, more = more)
    }
}
