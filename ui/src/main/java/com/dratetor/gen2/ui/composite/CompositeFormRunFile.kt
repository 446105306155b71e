/*
 * Downloads one file of a composite record, building the export screen from the spec's name, menu
 * label and importable flag, and shows server failures as a notice instead of throwing them.
 */
package com.dratetor.gen2.ui.composite

import com.dratetor.gen2.ui.common.Notices
import com.dratetor.gen2.ui.data.ExportScreen
import com.dratetor.gen2.ui.data.RecordFile
import com.dratetor.gen2.ui.data.ServerException
import com.dratetor.gen2.ui.data.TransferApi
import com.dratetor.gen2.ui.data.download

/** Downloads [file] of the composite record [rootId]; a server failure is
 * shown through [notices]. */
internal suspend fun runCompositeFile(transfers: TransferApi, spec: CompositeSpec, rootId: String, file: RecordFile, notices: Notices?) {
    try {
        val screen = ExportScreen.composite(spec.name, spec.menuLabel, spec.importable)
        transfers.download(screen, rootId, file)
    } catch (failure: ServerException) {
        // With null notices the failure is dropped; other exception types still propagate.
        notices?.show(failure.message.orEmpty())
    }
}
