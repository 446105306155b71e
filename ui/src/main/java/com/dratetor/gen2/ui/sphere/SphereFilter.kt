/*
 * Data holder pairing a field name, an Operator and a string value.
 */
package com.dratetor.gen2.ui.sphere

data class SphereFilter(
    val field: String,
    val operator: Operator,
    val value: String,
)
