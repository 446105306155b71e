package com.dratetor.gen2.ui.nav

import kotlinx.serialization.Serializable

// Destino inicial: o Home.
@Serializable
data object HomeRoute
