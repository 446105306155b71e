package com.dratetor.gen2.ui.messages

/** Where the messages dialog opens. */
enum class MessagesStart {
    /**
     * Exhaustive when expressions over this enum must handle both start points.
     */
    INBOX,
    FEEDBACK,
}
