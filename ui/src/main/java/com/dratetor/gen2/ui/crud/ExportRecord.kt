package com.dratetor.gen2.ui.crud

import com.dratetor.gen2.ui.common.Notices
import com.dratetor.gen2.ui.data.ExportScreen
import com.dratetor.gen2.ui.data.RecordFile
import com.dratetor.gen2.ui.data.ServerException
import com.dratetor.gen2.ui.data.TransferApi
import com.dratetor.gen2.ui.data.download

/** Download one record's file through [download]. A server error is shown as a notice, if [notices] is given.
 *
 * PARAMS
 * api - the transfer API.
 * screen - the export screen receiving the download.
 * pid - the record PID.
 * file - the file to download.
 * notices - where errors are shown, may be null. */
internal suspend fun exportRecord(api: TransferApi, screen: ExportScreen, pid: String, file: RecordFile, notices: Notices?) {
    // Only ServerException is handled here; any other exception reaches the caller.
    try {
        api.download(screen, pid, file)
    } catch (e: ServerException) {
        // When notices is null, the server error is dropped and the call simply returns.
        notices?.show(e.message ?: "")
    }
}
