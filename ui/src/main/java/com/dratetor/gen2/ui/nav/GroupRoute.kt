package com.dratetor.gen2.ui.nav

import kotlinx.serialization.Serializable

// Destino de um grupo, identificado pelo nome.
@Serializable
data class GroupRoute(val group: String)
