@file:JvmName("MenuSpecKt")

package com.dratetor.gen2.ui.menu

const val AI_CONNECT = "AI_CONNECT"
const val SETTINGS_GROUP = "settings"
/**
 * Internal section id, kept separate from its visible label below.
 */
const val EXPERT_SECTION = "__expert"
const val EXPERT_LABEL = "EXPERT MODE"
