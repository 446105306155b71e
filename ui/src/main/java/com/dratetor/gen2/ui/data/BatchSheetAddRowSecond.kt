/*
 * Adapts a SheetModel into a no-argument callback that appends a row.
 */
package com.dratetor.gen2.ui.data

@JvmInline
internal value class BatchSheetAddRowSecond(private val `receiver`: SheetModel) : Function0<Unit> {
  override fun invoke(): Unit {
    receiver.addRow()
  }
}
