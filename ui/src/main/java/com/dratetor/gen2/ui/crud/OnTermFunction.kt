package com.dratetor.gen2.ui.crud

/** Forwards a search term to [ListController.onTerm]. */
internal class OnTermFunction(private val controller: ListController) : (String) -> Unit {
    /**
     * Passes each term through unchanged; no trimming or filtering happens here.
     */
    override fun invoke(term: String) = controller.onTerm(term)
}
