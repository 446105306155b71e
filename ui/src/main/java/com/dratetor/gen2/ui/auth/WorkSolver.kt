package com.dratetor.gen2.ui.auth

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

/**
 * Proof-of-work solver.
 *
 * A plain loop over `SHA-256(salt + decimal(counter))` until the digest equals
 * the challenge's target, using [Sha256] with reusable output words.
 *
 * The search runs against a preallocated buffer: the counter is rendered
 * straight into its ASCII digits in place after the salt, so a single number
 * allocates nothing.
 */
object WorkSolver {
    /** The only algorithm the solver can search. */
    const val ALGORITHM = "SHA-256"

    /** Counters scanned per cancellation check (and per coroutine yield). */
    private const val SLICE = 2000

    /**
     * Find the counter whose payload digest matches `challenge.challenge`, or
     * null if none in `0..maxNumber`. Coroutine-aware: it yields between
     * slices, so a cancelled caller stops the search.
     */
    suspend fun solve(challenge: WorkChallenge): WorkProof? = withContext(Dispatchers.Default) {
        val search = Search(challenge) ?: return@withContext null
        var from = 0
        while (from <= challenge.maxNumber) {
            // minOf stops the last slice at maxNumber. With 4500 the slices are 0..1999,
            // 2000..3999 and 4000..4500.
            val to = minOf(challenge.maxNumber, from + SLICE - 1)
            search.find(from, to)?.let { return@withContext it }
            from = to + 1
            // Yielding between slices is where a cancelled caller stops the search.
            yield()
        }
        null
    }

    /** Synchronous solve. */
    fun solveNow(challenge: WorkChallenge): WorkProof? = Search(challenge)?.find(0, challenge.maxNumber)

    /**
     * A single search: the target and the reusable message buffer are set up
     * once, then [find] scans counter ranges.
     */
    private class Search private constructor(
        private val challenge: WorkChallenge,
        private val target: IntArray,
    ) {
        private val prefix = challenge.salt.encodeToByteArray()
        // The 20 spare bytes hold any non-negative Int in decimal, which needs at most 10 digits.
        private val buffer = ByteArray(prefix.size + 20).also { prefix.copyInto(it) }
        private val sha = Sha256()
        private val out = IntArray(8)

        fun find(from: Int, to: Int): WorkProof? {
            for (n in from..to) {
                val start = prefix.size + digits(n)
                sha.hash(buffer, start, out)
                if (out.contentEquals(target)) {
                    return WorkProof(challenge.salt, n.toLong(), challenge.challenge, challenge.signature)
                }
            }
            return null
        }

        /** Writes [n]'s decimal ASCII digits at the buffer tail, returns their count. */
        private fun digits(n: Int): Int {
            // Zero needs its own case because the counting loop would give length 0.
            if (n == 0) {
                buffer[prefix.size] = '0'.code.toByte()
                return 1
            }
            var len = 0
            var x = n
            while (x > 0) {
                len++
                x /= 10
            }
            x = n
            // The digit count from the first pass lets digits be written most-significant first
            // with no reversal. For 407 that is len 3, written as '4','0','7'.
            for (i in len - 1 downTo 0) {
                buffer[prefix.size + i] = ('0'.code + x % 10).toByte()
                x /= 10
            }
            return len
        }

        companion object {
            /** `null` when the challenge's algorithm is unsupported or its target is malformed. */
            operator fun invoke(challenge: WorkChallenge): Search? {
                if (challenge.algorithm != ALGORITHM || challenge.maxNumber < 0) return null
                // Lowercasing lets an upper-case hex target pass the check below.
                val hex = challenge.challenge.lowercase()
                if (hex.length != 64 || hex.any { it !in '0'..'9' && it !in 'a'..'f' }) return null
                // Each 8-hex-digit group becomes one big-endian word. Parsing goes through Long so
                // values above Int.MAX_VALUE wrap to negative: "ffffffff" gives -1, which matches
                // the digest words as stored.
                val target = IntArray(8) { i -> hex.substring(i * 8, i * 8 + 8).toLong(16).toInt() }
                return Search(challenge, target)
            }
        }
    }
}
