/*
 * Robolectric tests for the start screen's routing: with no stored code it goes to Login, with a
 * due date already past it goes to Expired without a request, and otherwise it revalidates the
 * stored code with auth.php and routes by the reply and the stored token.
 */
package com.mivero.retrox

import com.mivero.retrox.stubs.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SplashActivityTest : RetroxTest() {

    @Test
    fun `a stored code is revalidated with auth_php and, refused, the stored token still opens Main`() {
        guardarSesion()
        val splash = lanzar(SplashActivity::class.java)
        assertEquals(MainActivity::class.java.name, siguiente(splash))
        // The server replacement refuses the code, yet the token still held leads to Main.
        assertEquals("RTX-2024", recibido("/auth.php")!!.getString("codigo"))
    }

    @Test
    fun `a new TV goes to Login without asking the server`() {
        // No stored code: Login opens and auth.php gets nothing.
        assertEquals(LoginActivity::class.java.name, siguiente(lanzar(SplashActivity::class.java)))
        assertNull(recibido("/auth.php"))
    }

    @Test
    fun `a stored code without a token, refused, goes to Login`() {
        guardarSesion()
        // The local logout keeps the code but drops the token, so a refusal leaves no token to
        // fall back on.
        DeviceIdManager.cerrarSesionLocal(app)
        assertEquals(LoginActivity::class.java.name, siguiente(lanzar(SplashActivity::class.java)))
    }

    @Test
    fun `a service expired on this TV goes to Expired without asking the server`() {
        // Due a minute before Costa Rica now, which is caught on the device.
        AppHost.guardarSesion(app, "demo-sala", AppHost.ahoraCR().minusMinutes(1))
        assertEquals(ExpiredActivity::class.java.name, siguiente(lanzar(SplashActivity::class.java)))
        assertNull(recibido("/auth.php"))
    }

    @Test
    fun `an error reply that speaks of expiry goes to Expired`() {
        guardarSesion()
        // An error status whose message speaks of expiry counts as expired.
        servidorPropio("/auth.php" to json(403, """{"status":"error","message":"Servicio vencido"}"""))
        assertEquals(ExpiredActivity::class.java.name, siguiente(lanzar(SplashActivity::class.java)))
    }
}
