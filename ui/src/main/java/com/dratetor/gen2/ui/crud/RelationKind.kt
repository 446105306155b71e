package com.dratetor.gen2.ui.crud

/** Kind of relation between records. */
enum class RelationKind {
    FOREIGN_KEY,
    ONE_TO_MANY,
    MANY_TO_MANY
}
