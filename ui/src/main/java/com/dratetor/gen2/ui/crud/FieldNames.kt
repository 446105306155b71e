package com.dratetor.gen2.ui.crud

/** Which field of which entity is named. */
sealed interface FieldNames {
  /** The entity itself. */
  data object Entity : FieldNames

  /** A field of [entity]. */
  data class Field(val entity: String) : FieldNames

  /** The value of [field] of [entity]. */
  data class Value(val entity: String, val field: String) : FieldNames
}
