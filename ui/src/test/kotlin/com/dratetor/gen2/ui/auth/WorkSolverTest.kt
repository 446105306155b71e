/*
 * Checks the proof-of-work solver: a challenge's target is the SHA-256 hex digest of its salt
 * followed by a number, and the solver must return that number or null.
 */
package com.dratetor.gen2.ui.auth

import java.security.MessageDigest
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class WorkSolverTest {
    /**
     * Lower-case hex of the SHA-256 digest of the text's UTF-8 bytes, two digits per byte.
     */
    private fun hex(text: String) =
        MessageDigest.getInstance("SHA-256").digest(text.encodeToByteArray()).joinToString("") { "%02x".format(it) }

    /**
     * By default the target is the digest of "salt-x" plus number; for example, 7 gives the digest
     * of "salt-x7".
     */
    private fun challenge(number: Int, max: Int = 50_000, algorithm: String = "SHA-256", target: String? = null) =
        WorkChallenge(algorithm, target ?: hex("salt-x$number"), max, "salt-x", "sig")

    @Test
    fun solveFindsTheNumberWhoseDigestIsTheChallenge() = runTest {
        // 4321 lies past the first slice; 0 needs its own digit case.
        assertEquals(WorkProof("salt-x", 4321, hex("salt-x4321"), "sig"), WorkSolver.solve(challenge(4321)))
        assertEquals(0L, WorkSolver.solve(challenge(0))?.number)
        // An upper-case target is read the same.
        assertEquals(7L, WorkSolver.solveNow(challenge(7, target = hex("salt-x7").uppercase()))?.number)
    }

    @Test
    fun solveGivesUpOnUnsolvableChallenges() = runTest {
        // Each case must come back null: the number lies past max, the algorithm is not SHA-256,
        // the target is not a full digest, or max is negative.
        assertNull(WorkSolver.solve(challenge(600, max = 599)))
        assertNull(WorkSolver.solve(challenge(5, algorithm = "SHA-1")))
        assertNull(WorkSolver.solve(challenge(5, target = "abc")))
        assertNull(WorkSolver.solve(challenge(5, max = -1)))
    }
}
