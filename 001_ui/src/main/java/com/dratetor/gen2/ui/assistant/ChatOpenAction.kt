package com.dratetor.gen2.ui.assistant

private class ChatOpenAction(
    private val vm: AssistantViewModel,
    private val chat: ChatSummary,
    private val onChosen: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Opens the chat in the view model first, and only then calls onChosen.
        vm.open(chat.pid)
        onChosen()
    }
}
