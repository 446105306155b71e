/*
 * Checks that parseLatestVersions keeps only string entries, and that judgeUpdate compares
 * versions numerically by part to offer a newer build or mark an update required.
 */
package com.dratetor.gen2.ui.update

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class AppUpdatesTest {
    @Test
    fun newerBuildIsOfferedAndOldOneRequired() {
        val latest = parseLatestVersions("""{"latest":{"linux.zip":"1.10","windows.zip":{}},"minimum":"1.2"}""")
        // The object given for windows.zip is dropped.
        assertEquals(LatestVersions("1.2", mapOf("linux.zip" to "1.10")), latest)
        assertEquals(UpdateState("1.9", "linux.zip", "1.10", false, "1.2"), judgeUpdate("1.9", "linux.zip", latest))
        // 1.1.5 is below the minimum of 1.2, so the update is required even with no package known.
        assertEquals(UpdateState("1.1.5", null, null, true, "1.2"), judgeUpdate("1.1.5", null, latest))
        // Compared part by part, 1.10.0 is not older than 1.10, so nothing is offered.
        assertEquals(null, judgeUpdate("1.10.0", "linux.zip", latest).available)
    }
}
