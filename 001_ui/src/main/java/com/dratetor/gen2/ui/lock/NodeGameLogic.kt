package com.dratetor.gen2.ui.lock

/**
 * The prefix ends with a dot; account "a" gives "dratetor.lock.a.".
 */
internal fun gameStore(account: String) = GameStore("dratetor.lock.$account.")

/**
 * plural(1, "square", "squares") gives "1 square"; 0 gives "0 squares".
 */
internal fun plural(n: Int, one: String, many: String) = "$n " + if (n == 1) one else many
