/*
 * Wraps a SheetModel as a no-argument callback that adds a row.
 */
package com.dratetor.gen2.ui.data

@JvmInline
internal value class BatchSheetAddRowFirst(private val `receiver`: SheetModel) : Function0<Unit> {
  override fun invoke(): Unit {
    receiver.addRow()
  }
}
