package com.dratetor.gen2.ui.scout

/**
 * Row cap for export: 10,000 over EXPORT_PAGE of 1,000 is ten full pages.
 */
const val SCOUT_EXPORT_ROW_CAP = 10_000
private const val EXPORT_PAGE = 1_000

/** Per-viewer, per-pid storage key for the collapse flag. */
fun collapsedKey(viewer: String, pid: String): String = "rpm.scout.collapsed:$viewer:$pid"
