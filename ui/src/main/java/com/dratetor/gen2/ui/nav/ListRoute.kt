package com.dratetor.gen2.ui.nav

import kotlinx.serialization.Serializable

// Destino de lista de entidade; `entity` identifica a entidade.
@Serializable
data class ListRoute(val entity: String)
