/*
 * Holds one layer's registered controls and deals them shortcut slots numbered 0 to 19. Controls
 * are removed on disposal, and each change bumps version. deal() rebuilds the observable keys map
 * from the control list. reset() starts a new screen: it forgets automatic assignments and
 * unfreezes them, so the next deal spreads slots afresh.
 */
package com.dratetor.gen2.ui.keys

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class ShortcutLayer(internal val host: ShortcutHost) {
    internal val controls = mutableListOf<ShortcutControl>()
    /**
     * Compose-observed counter; incrementing it signals that the control list changed.
     */
    internal var version by mutableIntStateOf(0)
    internal var keys by mutableStateOf<Map<ShortcutControl, Int>>(emptyMap())

    /**
     * Automatic slots from the last deal; once fixed is true they carry over into later deals.
     */
    private var assigned = LinkedHashMap<ShortcutControl, Int>()
    internal var fixed = false
    internal var pager: Pager? = null
    /**
     * Counts resets, so observers can tell that a new screen began.
     */
    internal var screens by mutableIntStateOf(0)

    internal fun changed() {
        version++
    }

    internal fun reset() {
        assigned = LinkedHashMap()
        fixed = false
        screens++
        changed()
    }

    /**
     * A FIELD control gets an automatic key only when it is required; unplaced or disabled
     * controls never do.
     */
    private fun eligible(control: ShortcutControl) =
        control.bounds != null && control.enabled &&
            (control.role != ShortcutRole.FIELD || control.required)

    // Fixed keys, save and cancel get named slots; the remaining eligible controls share the free slots.
    // Once fixed, earlier assignments stay put and only new controls fill gaps.
    internal fun deal() {
        val named = LinkedHashMap<ShortcutControl, Int>()
        val held = mutableSetOf<Int>()
        fun claim(control: ShortcutControl?, slot: Int) {
            val c = control ?: return
            // Out-of-range slots, already held slots, controls that are already named and controls
            // without bounds are skipped, so the first claim wins.
            if (slot !in 0 until 20 || slot in held || c in named || c.bounds == null) return
            named[c] = slot; held.add(slot)
        }
        // fixedKey is one-based: fixedKey 1 claims slot 0.
        for (c in controls) c.fixedKey?.let { claim(c, it - 1) }
        // Save takes slot menuKeys and cancel the next one; with menuKeys 3 they get 3 and 4, and
        // free slots start at 5.
        claim(controls.filter { it.action == ShortcutAction.SAVE }.readingOrder().firstOrNull(), host.menuKeys)
        claim(controls.filter { it.action == ShortcutAction.CANCEL }.readingOrder().firstOrNull(), host.menuKeys + 1)
        val slots = (host.menuKeys + 2 until 20).filter { it !in held }
        val auto = controls.filter { it !in named && eligible(it) }.readingOrder()
        if (fixed) {
            val open = slots.toSet()
            // Drops assignments whose slot is now held, whose control got a named slot, or whose
            // control left the list or lost its bounds.
            assigned.entries.removeAll { (c, k) -> k !in open || c in named || c !in controls || c.bounds == null }
            val taken = assigned.values.toMutableSet()
            var i = 0
            for (c in auto) {
                if (c in assigned) continue
                // i only moves forward, so each new control gets the lowest free slot after the
                // previous pick.
                while (i < slots.size && slots[i] in taken) i++
                if (i >= slots.size) break
                assigned[c] = slots[i]; taken.add(slots[i])
            }
        } else {
            val dealt = LinkedHashMap<ShortcutControl, Int>()
            // Hands out free slots in reading order; controls beyond the slot count get no key.
            auto.take(slots.size).forEachIndexed { i, c -> dealt[c] = slots[i] }
            assigned = dealt
        }
        // No control appears in both maps, because named controls are excluded from auto.
        keys = named + assigned
    }
}
