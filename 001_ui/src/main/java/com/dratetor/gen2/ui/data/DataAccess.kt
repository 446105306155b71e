package com.dratetor.gen2.ui.data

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
