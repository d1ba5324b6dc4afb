/*
 * Tests of RetroxRepository's error mapping, calling it on a blocking coroutine against the test's
 * own server: the HTTP code and body decide between the EXPIRED marker, a session-ending message
 * and a generic one.
 */
package com.mivero.retrox

import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RetroxRepositoryTest : RetroxTest() {

    /**
     * Runs one repository call and gives the message of its failure, or null when it succeeds.
     */
    private fun error(block: suspend RetroxRepository.() -> Result<*>) =
        runBlocking { RetroxRepository(app).block() }.exceptionOrNull()?.message

    @Test
    fun `channels - 401 ends the local session, 403 keeps it and is EXPIRED`() {
        guardarSesion()
        servidorPropio("/channels.php" to json(403, "{}"))
        assertEquals("EXPIRED", error { getChannels() })
        // 403 leaves the token in place.
        assertEquals("demo-sala", DeviceIdManager.obtenerToken(app))

        servidorPropio("/channels.php" to json(401, "{}"))
        // 401 gives Sesión expirada and clears the token.
        assertEquals("Sesión expirada", error { getChannels() })
        assertNull(DeviceIdManager.obtenerToken(app))
    }

    @Test
    fun `an auth error body that isn't JSON - words of expiry give EXPIRED, others the HTTP code`() {
        // A 402 HTML body that mentions vencido maps to EXPIRED although it isn't JSON.
        servidorPropio("/auth.php" to MockResponse().setResponseCode(402).setBody("<h1>Plan vencido</h1>"))
        assertEquals("EXPIRED", error { login("RTX-1") })
        servidorPropio("/auth.php" to MockResponse().setResponseCode(500).setBody("<h1>Fallo</h1>"))
        // A 500 without such a word falls back to the code: Error de autenticación (500).
        assertEquals("Error de autenticación (500)", error { login("RTX-1") })
    }
}
