package com.dratetor.gen2.ui.composite

/**
 * Shared per-form capture context, passed into every block so the form header and each table line operate on one parent controller and one state.
 */
class Form(
    val controller: CompositeFormController,
    val state: CompositeUiState,
    /** Whole-form read-only gate — disables every edit control. */
    val locked: Boolean,
    val user: CurrentUser,
    /** Whether the signed-in operator may write the given target. */
    val writes: (String) -> Boolean,
)
