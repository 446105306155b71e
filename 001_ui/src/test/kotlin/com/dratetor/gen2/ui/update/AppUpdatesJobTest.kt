package com.dratetor.gen2.ui.update

import com.dratetor.gen2.ui.DeviceServer
import com.dratetor.gen2.ui.TestServer
import com.dratetor.gen2.ui.data.SessionSignal
import com.dratetor.gen2.ui.data.SessionSignals
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class AppUpdatesJobTest {
    @Test
    fun feedOffersTheNewerBuildAndAnUpdateRequiredAsksAgain() = runBlocking {
        TestServer.fresh()
        System.setProperty("server.latest", "0.2.0")
        val scope = CoroutineScope(Dispatchers.IO)
        try {
            val signals = SessionSignals()
            val updates = AppUpdates(HttpClient(CIO), signals, scope, current = "0.1.0", installer = "linux.zip")
            val offered = withTimeout(10_000) { updates.updates.first { it.available != null } }
            assertEquals("0.2.0", offered.available)
            assertFalse(offered.required)
            assertEquals(DeviceServer.address + "downloads/linux.zip", offered.download)

            System.setProperty("server.minimum", "0.2.0")
            // A 426 marks the update required at once and reads the feed again, which now names the floor.
            withTimeout(10_000) {
                while (updates.updates.value.minimum != "0.2.0") { signals.emit(SessionSignal.UPDATE_REQUIRED); delay(50) }
            }
            assertTrue(updates.updates.value.required)
        } finally {
            scope.cancel()
            System.clearProperty("server.latest")
            System.clearProperty("server.minimum")
        }
    }
}
