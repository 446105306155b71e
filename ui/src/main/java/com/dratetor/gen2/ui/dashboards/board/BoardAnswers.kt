package com.dratetor.gen2.ui.dashboards.board

// Keeps the last answer for each key, and for each screen the layout
// (its panels without data or error) to draw the moment the board is
// opened. All are dropped when the account changes.
object BoardAnswers {

    private var owner: String? = null
    private val kept = mutableMapOf<String, List<BoardPanel>>()
    private val layouts = mutableMapOf<String, List<BoardPanel>>()

    fun get(who: String?, key: String): List<BoardPanel>? = mine(who).let { kept[key] }

    fun layout(who: String?, screen: String): List<BoardPanel>? = mine(who).let { layouts[screen] }

    fun put(who: String?, screen: String, key: String, panels: List<BoardPanel>) {
        mine(who)
        kept[key] = panels
        // The layout drops data and error, so opening the screen draws only the panels' shape.
        layouts[screen] = panels.map { p -> p.copy(data = null, error = null) }
    }

    /**
     * Any change of who, including to or from null, clears both maps first, so one account never
     * reads another's answers.
     */
    private fun mine(who: String?) {
        if (who != owner) {
            kept.clear()
            layouts.clear()
            owner = who
        }
    }
}
