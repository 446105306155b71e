package com.dratetor.gen2.ui.data

import androidx.compose.runtime.Composable

import com.dratetor.gen2.ui.common.MoreItem
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.dratetor.gen2.ui.common.ConfirmDialog
import com.dratetor.gen2.ui.common.LocalNotices
import com.dratetor.gen2.ui.crud.ListController
import com.dratetor.gen2.ui.crud.cellText
import com.dratetor.gen2.ui.crud.pid
import com.dratetor.gen2.ui.platform.PickedFile
import com.dratetor.gen2.ui.platform.pickFile
import com.dratetor.gen2.ui.platform.saveFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/**
 * What one flat list contributes to the top bar: its menu [items], and the dialogs those
 * items open, rendered through [Dialogs].
 */
class ListTransfers(
    val items: List<MoreItem>,
    private val dialogs: @Composable () -> Unit,
) {
    /**
     * The dialogs render inside whichever composable calls this, at that point.
     */
    @Composable
    fun Dialogs() = dialogs()
}

/** The most rows a client-side CSV export writes; a larger list asks for confirmation first. */
internal const val EXPORT_ROW_CAP = 10_000

/**
 * Wires a list's export and its import/batch menu items to `list`.
 *
 * Every list gets a CSV of its rows (bounded at [EXPORT_ROW_CAP]). A top-level, server-paged list
 * whose role holds EXPORT also gets server-built zip exports.
 *
 * The import/batch items appear only for a screen that is [importable][ExportScreen.importable]
 * and a role that holds IMPORT.
 *
 * @param list    the list to export and import into.
 * @param screen  the screen the server-side transfers target; null leaves only the CSV export.
 * @param blocked disables the Export, Import and Batch items.
 */
@Composable
fun rememberListTransfers(
    list: ListController,
    screen: ExportScreen?,
    blocked: Boolean = false,
): ListTransfers {
    val api = koinInject<TransferApi>()
    // Work launches in this injected scope rather than one tied to this composition.
    val appScope = koinInject<CoroutineScope>()
    val notices = LocalNotices.current
    val access = LocalDataAccess.current

    val ui by list.uiState.collectAsState()
    var busy by remember { mutableStateOf(false) }
    var confirmingCap by remember { mutableStateOf(false) }
    var chosen by remember { mutableStateOf<PickedFile?>(null) }
    var batch by remember { mutableStateOf<BatchRequest?>(null) }

    // With no LocalDataAccess, every code counts as not held, so only the CSV export appears.
    val can: (String) -> Boolean = { code -> access?.holds?.invoke(code) ?: false }

    // Marks the list busy until the work ends, so Export and Import stay disabled meanwhile. A
    // non-empty returned string becomes a notice; null or "" shows nothing. Only a ServerException
    // is turned into a notice, and busy is reset in every case.
    fun attempt(work: suspend () -> String?) {
        busy = true
        appScope.launch {
            try {
                work()?.takeIf { it.isNotEmpty() }?.let { notices?.show(it) }
            } catch (e: ServerException) {
                notices?.show(e.message.orEmpty())
            } finally {
                busy = false
            }
        }
    }

    val total = ui.totalRows

    /** The list's rows as CSV, at most [EXPORT_ROW_CAP] of them. */
    val exportCsv = {
        attempt {
            val rows = list.exportRows(EXPORT_ROW_CAP)
            val columns = list.csvColumns(rows)
            val filename = exportFilename("${list.spec.label} list", "csv")
            saveFile(
                filename,
                "text/csv",
                csvBytes(
                    columns.map { it.label },
                    rows.map { r -> columns.map { cellText(list.context, r, it) } },
                ),
            )
            // The save is the feedback here, so no notice is shown.
            null
        }
    }

    // Server-side export only for a top-level, server-paged list with a screen to address.
    val own = screen != null && !list.linked && list.serverPaged
    // A null request leaves only the client-side CSV item, even when `own` holds.
    val request = list.exportRequest()

    val exportItems = buildList {
        add(
            MoreItem(
                "CSV",
                action = {
                    if (total > EXPORT_ROW_CAP) confirmingCap = true else exportCsv()
                },
            )
        )
        // `own` already implies `screen` is non-null, so `screen` is used here without a null
        // check.
        if (own && request != null && can("EXPORT")) {
            FatCsvLayout.entries.forEach { layout ->
                add(
                    MoreItem(
                        "CSV per row, ${layout.label} (zip)",
                        action = {
                            attempt {
                                exportStartedText(total, api.startExport(screen, request, layout.wire), false)
                            }
                        },
                    )
                )
            }
            if (screen.importable) {
                add(
                    MoreItem(
                        "CSV for import",
                        action = {
                            attempt { exportStartedText(total, api.startExport(screen, request, "import"), true) }
                        },
                    )
                )
            }
        }
    }

    val exportPath =
        when {
            // For example, a total of 25,000 reads "First 10,000 of 25,000 rows"; a total of
            // exactly 10,000 falls through to the plain row count.
            total > EXPORT_ROW_CAP -> "First ${grouped(EXPORT_ROW_CAP)} of ${grouped(total)} rows"
            else -> rowsText(total)
        }

    val options = buildList {
        add(MoreItem("Export", children = exportItems, summary = exportPath, disabled = blocked || busy))
        if (own && screen.importable && can("IMPORT")) {
            add(
                MoreItem(
                    "Import",
                    disabled = blocked || busy,
                    children = listOf(
                        MoreItem(
                            "Upload CSV…",
                            action = {
                                // Picking only stores the file; the confirm dialog starts the upload.
                                appScope.launch { pickFile(".csv,text/csv")?.let { chosen = it } }
                            },
                        ),
                        MoreItem(
                            "Template (CSV)",
                            action = { attempt { api.downloadTemplate(screen); null } },
                        ),
                    ),
                )
            )
            // Update batches every loaded row that has a pid.
            val empty = ui.rows.isEmpty()
            // Batch is disabled only by `blocked`, not by `busy`. Update is enabled whenever rows
            // are loaded, but rows whose pid is null or empty are dropped, so the pid list can
            // still be empty.
            add(
                MoreItem(
                    "Batch",
                    disabled = blocked,
                    children = listOf(
                        MoreItem("Create", action = { batch = BatchRequest(update = false, pids = emptyList()) }),
                        MoreItem(
                            "Update",
                            disabled = empty,
                            action = {
                                batch = BatchRequest(
                                    update = true,
                                    pids = ui.rows.mapNotNull { pid(it).orEmpty().takeIf(String::isNotEmpty) },
                                )
                            },
                        ),
                    ),
                )
            )
        }
    }

    val dialogsAndSheets: @Composable () -> Unit = {
        ConfirmDialog(
            open = confirmingCap,
            title = "Export anyway?",
            body = "This screen matches ${grouped(total)} rows." +
                " Only the first ${grouped(EXPORT_ROW_CAP)} will be exported, in the order shown.",
            confirmLabel = "Export",
            cancelLabel = "Cancel",
            onConfirm = {
                confirmingCap = false
                exportCsv()
            },
            onDismiss = { confirmingCap = false },
        )
        if (screen != null) {
            ConfirmDialog(
                open = chosen != null,
                title = "Import ${chosen?.name.orEmpty()} into ${screen.label}?",
                body = "Each row changes the record its key finds, or is created. Blank cells change nothing.",
                confirmLabel = "Import",
                cancelLabel = "Cancel",
                onConfirm = {
                    val file = chosen
                    chosen = null
                    // The choice is cleared first; the file taken here is the one uploaded.
                    if (file != null) {
                        // The file captured before the choice was cleared is the one uploaded; the
                        // dialog's title no longer depends on it.
                        attempt { importStartedText(screen, api.startImport(screen, file.name, file.bytes)) }
                    }
                },
                onDismiss = { chosen = null },
            )
            // The sheet stays while `batch` is set; dismissing it clears the request.
            batch?.let { BatchSheet(screen, it, onClose = { batch = null }) }
        }
    }

    // The caller must compose `dialogsAndSheets` for the confirmations, the import dialog and the
    // batch sheet to appear.
    return ListTransfers(options, dialogsAndSheets)
}
