/*
 * Three grant levels, each paired with a label string; for example, EDIT carries "Edit".
 */
package com.dratetor.gen2.ui.components

enum class GrantLevel(val label: String) { VIEW("View"), EDIT("Edit"), DELETE("Delete") }
