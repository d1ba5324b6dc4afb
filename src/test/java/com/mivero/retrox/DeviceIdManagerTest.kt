/*
 * Unit tests for DeviceIdManager's stored session: the device id, the fields a saved session gives
 * back, the two logouts and what each keeps, the parsing of due dates in a client's zone, and how
 * a token's lifetime and the active flag decide expiry. Each test starts from a new TV's
 * preferences, as RetroxTest sets up.
 */
package com.mivero.retrox

import com.mivero.retrox.stubs.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.Instant

class DeviceIdManagerTest : RetroxTest() {

    /**
     * Epoch millis of an ISO UTC instant, the yardstick for parseFechaToMillis.
     */
    private fun millis(utc: String) = Instant.parse(utc).toEpochMilli()

    @Test
    fun `a stable device id, a session saved and read, and the two logouts`() {
        // Read before any session so the last assertion can show the id survives both logouts.
        val id = DeviceIdManager.obtenerDeviceId(app)
        guardarSesion()
        assertEquals("demo-sala", DeviceIdManager.obtenerToken(app))
        assertEquals("Ana Rojas", DeviceIdManager.obtenerNombreCliente(app))
        assertEquals("RTX-2024", DeviceIdManager.obtenerCodigo(app))
        assertEquals(3, DeviceIdManager.obtenerMaxDispositivos(app))
        assertEquals("America/Costa_Rica", DeviceIdManager.obtenerTimezoneCliente(app))
        assertFalse(DeviceIdManager.estaServicioVencido(app))

        // The local logout drops the token but keeps the activation code.
        DeviceIdManager.cerrarSesionLocal(app)
        assertNull(DeviceIdManager.obtenerToken(app))
        assertEquals("RTX-2024", DeviceIdManager.obtenerCodigo(app))

        // The full logout also drops the code and the due date.
        DeviceIdManager.cerrarSesionCompleta(app)
        assertNull(DeviceIdManager.obtenerCodigo(app))
        assertNull(DeviceIdManager.obtenerVencimiento(app))
        assertEquals(id, DeviceIdManager.obtenerDeviceId(app))
    }

    @Test
    fun `dates - the three patterns, ISO's T, the given zone first, and text that doesn't parse`() {
        // 10:00 in Costa Rica, UTC-6, is 16:00 UTC.
        assertEquals(millis("2026-03-01T16:00:00Z"), DeviceIdManager.parseFechaToMillis("2026-03-01 10:00:00", "America/Costa_Rica"))
        // The T form without seconds: 10:30 in Buenos Aires, UTC-3, is 13:30 UTC.
        assertEquals(millis("2026-03-01T13:30:00Z"), DeviceIdManager.parseFechaToMillis("2026-03-01T10:30", "America/Argentina/Buenos_Aires"))
        // Surrounding spaces are trimmed, and a bare date means midnight in the zone given.
        assertEquals(millis("2026-03-01T00:00:00Z"), DeviceIdManager.parseFechaToMillis(" 2026-03-01 ", "UTC"))
        // Month 13 gives null rather than rolling over into the next year.
        assertNull(DeviceIdManager.parseFechaToMillis("2026-13-01", "UTC"))
        // A day-first slash form matches none of the three patterns.
        assertNull(DeviceIdManager.parseFechaToMillis("01/03/2026", "UTC"))
        // Text that isn't a date doesn't count as past.
        assertFalse(DeviceIdManager.esFechaPasada("vence pronto"))
    }

    @Test
    fun `expiry - an ARS plan without a zone counts in Buenos Aires time`() {
        // 12:00 in Costa Rica is 15:00 in Buenos Aires: the same wall time, 3 h apart
        val ahoraBA = AppHost.ahoraCR().plusHours(3)
        // Due a minute before Buenos Aires now: expired, though read in Costa Rica time it would
        // still be 2 h 59 min off.
        DeviceIdManager.guardarSesion(app, "tok", "Ana", 3600, fechaVencimiento = ahoraBA.minusMinutes(1).toString(), planMoneda = "ARS")
        assertTrue(DeviceIdManager.estaServicioVencido(app))
        // A minute after Buenos Aires now: not yet expired.
        DeviceIdManager.guardarSesion(app, "tok", "Ana", 3600, fechaVencimiento = ahoraBA.plusMinutes(1).toString(), planMoneda = "ARS")
        assertFalse(DeviceIdManager.estaServicioVencido(app))
    }

    @Test
    fun `tokens - the expired marker stays whatever its time, a lapsed token is gone, inactive with no date is expired`() {
        // A lifetime of -10 s is already over, so the token reads as gone, yet the service isn't
        // counted as expired.
        DeviceIdManager.guardarSesion(app, "tok", "Ana", -10)
        assertNull(DeviceIdManager.obtenerToken(app))
        assertFalse(DeviceIdManager.estaServicioVencido(app))
        // The expired token is kept despite the same lapsed lifetime, and activo false with no due
        // date counts as expired.
        DeviceIdManager.guardarSesion(app, "expired", "Ana", -10, activo = false)
        assertEquals("expired", DeviceIdManager.obtenerToken(app))
        assertTrue(DeviceIdManager.estaServicioVencido(app))
    }
}
