package com.dratetor.gen2.ui.nav

/**
 * Ponte para links `#fragmento` no contexto de navegação. [offer] registra um link;
 * [take] consome o link pendente; [listen] assina entregas imediatas.
 */
object LaunchLinks {
    private var waiting: String? = null

    // Assinantes que recebem o hash na hora em que um link é oferecido.
    private val listeners = mutableListOf<(String) -> Unit>()

    /** Registra o link; com assinantes ativos entrega na hora,
     * senão enfileira para o próximo `take()`. */
    fun offer(link: String) {
        val fragment = link.substringAfter('#', "")
        if (fragment.isEmpty()) return // sem fragmento nada a deep-linkar; preserva pendência
        val hash = "#$fragment"
        // Delivery iterates a copy so a listener can unsubscribe mid-delivery without
        // ConcurrentModificationException; with no listeners, only the newest link stays pending.
        if (listeners.isEmpty()) waiting = hash
        else listeners.toList().forEach { it(hash) }
    }

    fun take(): String? {
        val pending = waiting
        waiting = null
        return pending
    }

    fun listen(listener: (String) -> Unit): () -> Unit {
        listeners.add(listener)
        return { listeners.remove(listener) }
    }
}
