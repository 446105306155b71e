/*
 * Saves a batch sheet by uploading its headers and rows as a CSV import, then showing a started
 * notice and closing. A ServerException's message goes into saveError instead, and the finally
 * block resets saving on every path.
 */
package com.dratetor.gen2.ui.data

import androidx.compose.runtime.MutableState

import com.dratetor.gen2.ui.common.Notices

internal suspend fun saveBatchSheet(
  screen: ExportScreen,
  update: Boolean,
  api: TransferApi,
  sheet: SheetModel,
  rows: List<List<String>>,
  notices: Notices?,
  onClose: () -> Unit,
  saveError: MutableState<String?>,
  saving: MutableState<Boolean>,
) {
  try {
      // Example: label "Q3 Stock!" with update false gives "q3-stock-batch-create.csv".
      val name: String = (slugOf(screen.label, "batch") + ("-batch-" + (if (update) "update" else "create"))) + ".csv"
      val bytes: ByteArray = csvBytes(sheet.headers, rows)
      val started: StartedImport = api.startImport(screen, name, bytes)
      notices?.show(importStartedText(screen, started))
      onClose()
    } catch (e: ServerException) {
      saveError.value = e.message
    }
    finally {
      saving.value = false
    }
}
