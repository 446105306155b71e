/*
 * Supplies composables a CrudHost through composition; it defaults to null.
 */
@file:JvmName("CrudHostKt")

package com.dratetor.gen2.ui.crud

import androidx.compose.runtime.staticCompositionLocalOf

val LocalCrudHost = staticCompositionLocalOf<CrudHost?> { null }
