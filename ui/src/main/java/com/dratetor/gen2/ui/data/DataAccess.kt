package com.dratetor.gen2.ui.data

import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Access to the data views: which capability checkpoints the user holds, and whether the
 * backend still keeps entry history.
 */
class DataAccess(
  /**
   * `true` when the given capability checkpoint is held.
   */
  val holds: (String) -> Boolean,
    /**
     * Whether the backend still keeps entry history.
     */
    val historyKept: Boolean,
) {
  /**
   * May the user view entry history? True when history is still kept and every history
   * checkpoint holds.
   */
  val canViewHistory: Boolean
    get() = historyKept && HISTORY_CHECKPOINTS.all { holds(it) }

  /**
   * `true` when history may be viewed and [entity] is audited.
   */
  fun offersHistory(entity: String): Boolean {
    // Recomputed on every call. audited is not called when history cannot be viewed, and the
    // checkpoint scan stops at the first one not held.
    return canViewHistory && audited(entity)
  }
}

/** The checkpoints that reading history takes: the audit headers and their lines. */
val HISTORY_CHECKPOINTS = listOf("AUDIT_HEADER_READ", "AUDIT_LINE_READ")

/** Whether saving [entity] leaves history: every entity but the audit trail's own. */
fun audited(entity: String): Boolean = entity != "AuditHeader" && entity != "AuditLine"

/** The signed-in session's [DataAccess]; null where the shell provides none. */
val LocalDataAccess = staticCompositionLocalOf<DataAccess?> { null }
