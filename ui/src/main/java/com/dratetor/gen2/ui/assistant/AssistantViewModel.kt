/*
 * Holds all of the assistant screen's state as Compose state and runs every request in
 * viewModelScope. start loads settings and chats once, and settings() then picks a usable provider
 * and model and works out whether setup is still needed. send adds the user's text to the private
 * transcript and launches a turn that streams events into onEvent. Every change to the transcript
 * is copied into items and outcomes by publish. The turn and opening jobs are kept so that stop,
 * newChat and open can cancel work that would otherwise write into a conversation that has since
 * changed.
 */
package com.dratetor.gen2.ui.assistant

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * Drives the assistant screen: the settings drawer (providers, models, API keys), the
 * saved-chat list and the live agent loop.
 *
 * Every request runs in [viewModelScope].
 */
class AssistantViewModel(private val api: AssistantApi) : ViewModel() {

    // --- Remote data -------------------------------------------------------------------

    var settings by mutableStateOf<AssistantSettings?>(null)
        private set
    var chats by mutableStateOf<List<ChatSummary>>(emptyList())
        private set

    // --- The visible conversation ------------------------------------------------------

    /** The saved chat on screen, or null for a chat not yet started. */
    var chatPid by mutableStateOf<String?>(null)
        private set

    /**
     * Filled by the chat event only while still empty, by open, and by rename of the chat on
     * screen.
     */
    var title by mutableStateOf("")
        private set

    /** What the transcript shows. Rebuilt from [transcript] on every change. */
    var items by mutableStateOf<List<ChatItem>>(emptyList())
        private set

    /** Preview verdicts by preview id, taken from [transcript]. */
    var outcomes by mutableStateOf<Map<String, String>>(emptyMap())
        private set

    /** Preview cards whose answer is being sent. */
    var answering by mutableStateOf<Set<String>>(emptySet())
        private set

    // --- Turn state --------------------------------------------------------------------

    /** True while a turn is being generated. */
    var streaming by mutableStateOf(false)
        private set

    /** One line describing what the assistant is doing right now. */
    var status by mutableStateOf<String?>(null)
        private set

    /**
     * Unlike the other fields, this can be set from outside, so the screen can clear it. Each
     * failure path writes here and falls back to a fixed sentence when the exception has no
     * message.
     */
    var error by mutableStateOf<String?>(null)

    /**
     * Why the screen is not usable yet, phrased for its owner. Null when it is. Read once
     * on open and re-checked only after the drawer changes something.
     */
    var setupNeeded by mutableStateOf<String?>(null)
        private set

    /**
     * Starts true and turns false once start's load ends, whether it succeeded or failed.
     */
    var loading by mutableStateOf(true)
        private set

    // --- The composer ------------------------------------------------------------------

    var provider by mutableStateOf<String?>(null)
    var model by mutableStateOf<String?>(null)
    var draft by mutableStateOf("")

    /**
     * The source of truth for the conversation. items and outcomes are only copies, so the screen
     * sees a change only after publish runs.
     */
    private val transcript = ChatTranscript()
    private var turn: Job? = null
    private var opening: Job? = null
    /**
     * Counts sends. Each turn keeps its own number, so its finally clears streaming only when no
     * newer turn exists. Example: turn 1 is stopped and turn 2 is sent, making turns 2; turn 1's
     * late finally sees 1 != 2 and leaves turn 2 streaming.
     */
    private var turns = 0
    private var started = false

    /** Setups whose provider is offered and has a key when it needs one, default first. */
    val ready: List<AiSetup>
        get() = settings?.setups
            ?.filter { configured ->
                val offered = settings?.providers?.firstOrNull { it.id == configured.provider }
                // A setup counts when its provider is offered and either has a key or needs none.
                // sortedByDescending puts isDefault true first and keeps the others in their
                // order.
                offered != null && (configured.hasKey || !offered.keyRequired)
            }
            ?.sortedByDescending { it.isDefault }
            .orEmpty()

    // --- Loading -----------------------------------------------------------------------

    /** Load the screen's data once. */
    fun start() {
        if (started) return
        started = true
        viewModelScope.launch {
            try {
                // Settings come first, so if they fail the chat list is not fetched either.
                settings(api.settings())
                chats = api.chats()
                error = null
            } catch (e: CancellationException) {
                // On the JVM, coroutine cancellation uses this exception type, so it is rethrown
                // rather than shown as an error.
                throw e
            } catch (e: Exception) {
                error = e.message ?: "The assistant could not be opened."
            } finally {
                loading = false
            }
        }
    }

    /**
     * Keeps the chosen provider while it stays usable; otherwise it takes the first ready setup,
     * which is the default when there is one, or null for both fields. The key-storage message is
     * checked before the generic one, so it wins when no setups exist and keys cannot be kept.
     */
    private fun settings(read: AssistantSettings) {
        settings = read
        val usable = ready
        if (provider == null || usable.none { it.provider == provider }) {
            val chosen = usable.firstOrNull()
            provider = chosen?.provider
            model = chosen?.model
        }
        setupNeeded = when {
            !read.keysKept && read.setups.isEmpty() ->
                "TickTalk cannot keep API keys yet. Ask whoever runs it to set the assistant's key."
            usable.isEmpty() -> "Choose your AI provider and add your API key to start."
            else -> null
        }
    }

    // --- The chat list -----------------------------------------------------------------

    /** Discard the visible conversation and stop any running turn. */
    fun newChat() {
        // Cancels the turn and any chat still loading before clearing, then publishes so the
        // transcript shows empty.
        stop()
        opening?.cancel()
        chatPid = null
        title = ""
        transcript.clear()
        publish()
        error = null
    }

    fun open(pid: String) {
        // Reopening the chat already on screen does nothing, except during a turn, when it stops
        // and reloads the saved version over the partial stream.
        if (pid == chatPid && !streaming) return
        stop()
        opening?.cancel()
        // Kept so that a later open or newChat can cancel this load before it overwrites their
        // state.
        opening = viewModelScope.launch {
            try {
                val chat = api.chat(pid)
                chatPid = chat.pid
                title = chat.title
                transcript.load(chat.messages)
                publish()
                // Reopening a chat means talking to the model that wrote it, not to whichever
                // provider was last selected.
                chat.provider?.let { saved ->
                    if (ready.any { it.provider == saved }) {
                        provider = saved
                        model = chat.model ?: ready.firstOrNull { it.provider == saved }?.model
                    }
                }
                error = null
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error = e.message ?: "The chat could not be opened."
            }
        }
    }

    // --- Sending -----------------------------------------------------------------------

    fun send() {
        val text = draft.trim()
        // A blank draft or a send during a turn returns before the draft is cleared, so the text
        // stays in the composer.
        if (text.isEmpty() || streaming) return
        draft = ""
        error = null

        // Published before the request so the question shows at once.
        transcript.asked(text)
        publish()
        streaming = true
        status = "Thinking"
        val current = ++turns
        turn = viewModelScope.launch {
            try {
                // Suspends until the stream ends and calls onEvent for each event. A null chat
                // starts a new one, whose pid arrives in the chat event.
                api.turn(
                    chat = chatPid,
                    provider = provider,
                    model = model,
                    prompt = text,
                    onEvent = ::onEvent,
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error = e.message ?: "The assistant could not answer."
            } finally {
                if (current == turns) {
                    streaming = false
                    status = null
                }
                // Runs after every turn, even a failed one, so a new chat or title appears in the
                // list.
                refreshChats()
            }
        }
    }

    /**
     * Each event updates the transcript or status, and a single publish at the end shows the
     * change. An unknown name only publishes.
     */
    private fun onEvent(event: TurnEvent) {
        val data = event.data
        when (event.name) {
            "chat" -> {
                chatPid = data.string("pid")
                if (title.isEmpty()) title = data.string("title").orEmpty()
            }
            "step" -> status = "Thinking"
            "text" -> {
                transcript.text(data.string("text").orEmpty())
                status = null
            }
            "tool" -> {
                // A missing or non-object input becomes an empty object, so the call is still
                // recorded.
                val call = data["input"] as? JsonObject ?: JsonObject(emptyMap())
                transcript.call(
                    id = data.string("id").orEmpty(),
                    name = data.string("name").orEmpty(),
                    input = call,
                )
                status = describeCall(data.string("name").orEmpty(), call)
            }
            "tool_result" -> {
                transcript.result(
                    id = data.string("id").orEmpty(),
                    text = data.string("text").orEmpty(),
                    isError = data.bool("isError"),
                    view = data["view"] as? JsonObject,
                )
                status = "Thinking"
            }
            "done" -> {
                status = null
                // Any other stop reason leaves error as it was.
                when (data.string("stop")) {
                    "max_steps" -> error = "The assistant stopped after many steps. Ask it to go on if there is more to do."
                    "max_tokens" -> error = "The reply reached the provider's length limit. Ask it to go on."
                    "refusal" -> error = "The provider declined to answer this."
                }
            }
            "error" -> error = data.string("message") ?: "The assistant could not answer."
        }
        publish()
    }

    /** Stop generating. */
    fun stop() {
        // Clears the flags at once rather than waiting for the cancelled coroutine's finally,
        // which the turn counter then keeps from touching a newer turn.
        turn?.cancel()
        turn = null
        streaming = false
        status = null
    }

    // --- Preview cards -----------------------------------------------------------------

    fun answerPreview(previewId: String, confirm: Boolean) {
        // Answering needs a saved chat. A card already being sent, or one that already has an
        // outcome, is ignored, so each preview is answered at most once.
        val pid = chatPid ?: return
        if (previewId in answering || outcomes.containsKey(previewId)) return
        answering = answering + previewId
        viewModelScope.launch {
            try {
                // The server's reply goes into the transcript, and publish turns it into an
                // outcome that blocks later answers to this card.
                transcript.note(api.answerPreview(pid, previewId, confirm).jsonObject)
                publish()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error = e.message ?: "TickTalk could not answer the preview."
            } finally {
                answering = answering - previewId
            }
        }
    }

    // --- Chats -------------------------------------------------------------------------

    fun rename(pid: String, newTitle: String) {
        viewModelScope.launch {
            try {
                api.rename(pid, newTitle)
                // Only the visible title is updated here. The list gets the new name from the
                // refresh.
                if (pid == chatPid) title = newTitle.trim()
                refreshChats()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error = e.message ?: "The chat could not be renamed."
            }
        }
    }

    fun delete(pid: String) {
        viewModelScope.launch {
            try {
                api.delete(pid)
                // Deleting the chat on screen also resets to an empty new chat.
                if (pid == chatPid) newChat()
                refreshChats()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error = e.message ?: "The chat could not be deleted."
            }
        }
    }

    // --- Drawer ------------------------------------------------------------------------

    /** Save a setup and take the server's answer. */
    suspend fun saveSetup(
        provider: String,
        model: String?,
        baseUrl: String?,
        protocol: String?,
        key: String?,
        clearKey: Boolean,
        isDefault: Boolean,
    ) {
        // No catch here: a failure propagates to the caller and leaves settings unchanged.
        settings(api.saveSetup(provider, model, baseUrl, protocol, key, clearKey, isDefault))
        // Adopt what was changed unless a different provider was already chosen.
        if (this.provider == null || this.provider == provider) {
            this.provider = provider
            this.model = model ?: ready.firstOrNull { it.provider == provider }?.model
        }
    }

    /**
     * settings() then moves to another ready setup if the deleted provider was the chosen one.
     */
    suspend fun deleteSetup(provider: String) = settings(api.deleteSetup(provider))

    suspend fun models(provider: String): List<String> = api.models(provider)

    suspend fun setChanges(allowed: Boolean) {
        api.setAccess(if (allowed) "WRITE" else "READ")
        // Runs only after setAccess returns, so a failure leaves the stored access as it was.
        settings = settings?.copy(access = api.access)
    }

    /**
     * Launched separately so that callers do not wait for it, and a failed refresh never overrides
     * their own error.
     */
    private fun refreshChats() {
        viewModelScope.launch {
            try {
                chats = api.chats()
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // A failed refresh keeps the current list.
            }
        }
    }

    /**
     * Copies the transcript's current items and outcomes into observable state; call it after
     * every transcript change.
     */
    private fun publish() {
        items = transcript.items
        outcomes = transcript.outcomes
    }

    /**
     * The opening job and other requests are not cancelled here; they end with viewModelScope when
     * the view model is cleared.
     */
    override fun onCleared() {
        // Leaving the screen ends a running turn.
        turn?.cancel()
    }
}
