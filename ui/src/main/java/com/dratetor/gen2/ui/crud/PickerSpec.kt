package com.dratetor.gen2.ui.crud

/** How a picker fetches its options and describes a selected related record. */
data class PickerSpec(
    val target: String,          // target entity code
    val targetLabel: String,
    val displayFields: List<String>,  // fields concatenated into the option label / record summary
    val options: String,         // source of the selectable rows
    val optionsField: String,    // field holding each option's id value
    val searchArg: String?,      // search argument name, or null when none is used
    val listNeedsTenantCode: Boolean,
    val lookup: String,          // query that returns one selected related record
    val lookupField: String
)
