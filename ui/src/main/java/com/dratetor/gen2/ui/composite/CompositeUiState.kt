package com.dratetor.gen2.ui.composite

import kotlinx.serialization.json.JsonObject

/**
 * UI-side state of one composite form page: the derived [FormTree], each instance's spec, plus the
 * interaction state needed to render, populate and save it.
 */
data class CompositeUiState(
    /** The derived form tree. */
    val tree: FormTree = FormTree(),
    /** Spec per composite instance id. */
    val rows: Map<String, JsonObject> = emptyMap(),
    /** The record the header was loaded from. Null on a new page. */
    val loaded: JsonObject? = null,
    /** Id of the composite root instance; empty when none. */
    val rootId: String = "",
    /** Instance id whose row the page header populates, or "" for none. */
    val rootPopulated: String = "",
    /** Populated instance id → its row key. */
    val populated: Map<String, String> = emptyMap(),
    /** Populated subforms being scanned for their newest record. */
    val reading: Set<String> = emptySet(),
    /** Per-line failure message by line id, rendered under the row. */
    val setProblems: Map<String, String> = emptyMap(),
    /** Per-instance failure message from reading its lines. */
    val linesProblems: Map<String, String> = emptyMap(),
    /** Per-instance fill failure message, rendered at the section head. */
    val fillProblems: Map<String, String> = emptyMap(),
    /** Per-instance failure message. */
    val problems: Map<String, String> = emptyMap(),
    /** `true` while the page header is loading. */
    val opening: Boolean = false,
    /** `true` while new instances are being populated and given their first row. */
    val seeding: Boolean = false,
    /** Non-null when opening failed — the screen renders the failure, not the page. */
    val openFailed: String? = null,
    /** `true` while a save is in flight. */
    val busy: Boolean = false,
    /** Last save outcome or validation message, shown under the form. */
    val message: String? = null,
    /** Set when a save succeeds. */
    val saved: Boolean = false,
    val reloadToken: Int = 0,
    /** `true` while the "discard unsaved changes?" dialog is up. */
    val confirmingDiscard: Boolean = false,
    /** `true` while the save confirmation dialog is up. */
    val confirmingSave: Boolean = false,
    /** The header-fill question awaiting the operator's answer, or null. */
    val confirmingFill: HeaderFillQuestion? = null
)
