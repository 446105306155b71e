package com.dratetor.gen2.ui.lock

/**
 * The prefix ends with a dot; account "a" gives "dratetor.lock.a.".
 */
internal fun gameStore(account: String) = GameStore("dratetor.lock.$account.")

/**
 * plural(1, "square", "squares") gives "1 square"; 0 gives "0 squares".
 */
internal fun Int.plural(one: String, many: String) = "$this " + if (this == 1) one else many
