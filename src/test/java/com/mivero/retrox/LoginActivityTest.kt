/*
 * Robolectric tests for the activation screen: what a submitted code sends to auth.php and how
 * each kind of reply ends, as a message under the field, as MainActivity for a live session, or as
 * ExpiredActivity with the client's data stored.
 */
package com.mivero.retrox

import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LoginActivityTest : RetroxTest() {

    /**
     * Launches the screen, types the code and presses the login view, as a user would.
     */
    private fun enviarCodigo(codigo: String): LoginActivity {
        val login = lanzar(LoginActivity::class.java)
        login.findViewById<EditText>(R.id.et_code).setText(codigo)
        login.findViewById<TextView>(R.id.btn_login).performClick()
        return login
    }

    /**
     * The message view is empty while the request runs, so empty text counts as not yet arrived.
     */
    private fun mensaje(login: LoginActivity) =
        esperar { login.findViewById<TextView>(R.id.tv_login_message).text.toString().ifEmpty { null } }

    @Test
    fun `a code sent reaches auth_php with this TV's id and model, and the refusal shows`() {
        val login = enviarCodigo("RTX-9999")
        assertEquals("Código de activación no válido.", mensaje(login))
        // After an error the button is enabled again.
        assertTrue(login.findViewById<TextView>(R.id.btn_login).isEnabled)
        val auth = recibido("/auth.php")!!
        assertEquals("RTX-9999", auth.getString("codigo"))
        // device_id and device_model are this TV's stored id and its model name.
        assertEquals(DeviceIdManager.obtenerDeviceId(app), auth.getString("device_id"))
        assertEquals(DeviceIdManager.obtenerModeloDispositivo(), auth.getString("device_model"))
    }

    @Test
    fun `with a live session it goes straight on to Main`() {
        guardarSesion()
        // A session saved beforehand skips the code entry.
        assertEquals(MainActivity::class.java.name, siguiente(lanzar(LoginActivity::class.java)))
    }

    @Test
    fun `a device-limit refusal shows the counts`() {
        // 403 with device_limit: the message puts in-use first and the maximum second, so 3 in use
        // of 2 allowed reads (3/2).
        servidorPropio("/auth.php" to json(403, """{"device_limit":true,"max_dispositivos":2,"dispositivos_en_uso":3}"""))
        assertEquals(
            "Límite de dispositivos alcanzado (3/2). Pedí un dispositivo extra en tu cuenta.",
            mensaje(enviarCodigo("RTX-1"))
        )
    }

    @Test
    fun `an expired reply opens Expired and keeps the client's data for it`() {
        // A 200 with status expired stores the marker token expired and the client's name before
        // Expired opens.
        servidorPropio("/auth.php" to json(200, """{"status":"expired","cliente":"Luis Mora","plan":"Básico","codigo":"RTX-1"}"""))
        assertEquals(ExpiredActivity::class.java.name, siguiente(enviarCodigo("RTX-1")))
        assertEquals("expired", DeviceIdManager.obtenerToken(app))
        assertEquals("Luis Mora", DeviceIdManager.obtenerNombreCliente(app))
    }
}
