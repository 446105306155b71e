package com.dratetor.gen2.ui.document

import java.io.File

/**
 * Stand-in for the Windows Simple MAPI mail hand-off (MAPISendMail in MAPI32.dll), which only
 * Windows has. It opens no draft and answers false, so [sharePdf] saves the PDF to Downloads and
 * opens an empty mailto: draft instead.
 */
object SimpleMapi {
    fun draft(subject: String, file: File): Boolean = false
}
