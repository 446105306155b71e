package com.dratetor.gen2.ui.composite

// Composite GraphQL documents with their result field names.
data class CompositeDocuments(
    val get: String,
    val getField: String,
    val upsert: String,
    val upsertField: String,
)
