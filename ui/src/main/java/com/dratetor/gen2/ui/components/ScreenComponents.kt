package com.dratetor.gen2.ui.components

import androidx.compose.runtime.Composable
import com.dratetor.gen2.ui.composite.CollectionSlot
import com.dratetor.gen2.ui.composite.CompositeSlots
import com.dratetor.gen2.ui.composite.SectionSlot

/**
 * Composables this screen contributes to the host's named composite and matrix slots.
 */
val screenComponents: CompositeSlots = CompositeSlots(
    mapOf<String, @Composable SectionSlot.() -> Unit>(
        "TenantSecurity" to { TenantSecurityComposite() },
        "GroupSecurity" to { GroupSecurityComposite() },
        "AccountSecurity" to { AccountSecurityComposite() },
    ),
    mapOf<String, @Composable CollectionSlot.() -> Unit>(
        "ScreenPermissionMatrix" to { ScreenPermissionMatrix() },
    ),
)
