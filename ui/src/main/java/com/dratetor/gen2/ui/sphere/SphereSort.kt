/*
 * Sort order of a table: the field to sort on and its direction.
 */
package com.dratetor.gen2.ui.sphere

data class SphereSort(val field: String, val descending: Boolean)
