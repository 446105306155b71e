package com.dratetor.gen2.ui.components

import com.dratetor.gen2.ui.composite.CompositeSlots

/**
 * Composables this screen contributes to the host's named composite and matrix slots.
 */
val screenComponents: CompositeSlots = CompositeSlots(
    mapOf(
        "TenantSecurity" to { TenantSecurityComposite() },
        "GroupSecurity" to { GroupSecurityComposite() },
        "AccountSecurity" to { AccountSecurityComposite() },
    ),
    mapOf(
        "ScreenPermissionMatrix" to { ScreenPermissionMatrix() },
    ),
)
