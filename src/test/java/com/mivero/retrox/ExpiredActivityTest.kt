/*
 * Robolectric tests for the screen shown when the service has lapsed, each launched with a session
 * due two days before Costa Rica now. They check the labels filled from the stored session, the
 * revalidation of the stored code through auth.php and the two replies it can get, and the buttons
 * that lead to Login or close the app.
 */
package com.mivero.retrox

import android.view.View
import android.widget.TextView
import com.mivero.retrox.stubs.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.text.SimpleDateFormat
import java.util.Locale

class ExpiredActivityTest : RetroxTest() {

    private fun vencida(): ExpiredActivity {
        AppHost.guardarSesion(app, "demo-sala", AppHost.ahoraCR().minusDays(2))
        return lanzar(ExpiredActivity::class.java)
    }

    /**
     * Text of the TextView with the given id.
     */
    private fun ExpiredActivity.texto(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun `shows client, plan and date, and a check of the stored code shows the server's refusal`() {
        val expired = vencida()
        assertEquals("Cliente: Ana Rojas", expired.texto(R.id.tv_expired_cliente))
        assertEquals("Plan: Familiar", expired.texto(R.id.tv_expired_plan))
        // The stored due date is in yyyy-MM-dd HH:mm:ss and is shown as dd/MM/yyyy HH:mm in the
        // default locale, so the expected text is built the same way.
        val fecha = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(DeviceIdManager.obtenerVencimiento(app)!!)!!
        assertEquals("Venció el: " + SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(fecha), expired.texto(R.id.tv_expired_date))

        expired.findViewById<View>(R.id.btn_expired_contact).performClick()
        // The server replacement refuses the code, and its message arrives as a toast.
        assertEquals("Código de activación no válido.", esperar { toast() })
        // The code sent is the one the session stored.
        assertEquals("RTX-2024", recibido("/auth.php")!!.getString("codigo"))
        // Once the reply is in, the button is on again and the spinner hidden.
        assertTrue(expired.findViewById<View>(R.id.btn_expired_contact).isEnabled)
        assertEquals(View.GONE, expired.findViewById<View>(R.id.pb_expired_loading).visibility)
    }

    @Test
    fun `still expired on the server, it says so`() {
        // Here auth.php answers 200 with status expired, so the screen says the service is still
        // lapsed.
        servidorPropio("/auth.php" to json(200, """{"status":"expired","cliente":"Ana Rojas","plan":"Familiar"}"""))
        val expired = vencida()
        expired.findViewById<View>(R.id.btn_expired_contact).performClick()
        assertEquals("El servicio continúa vencido", esperar { toast() })
    }

    @Test
    fun `another code clears the session and opens Login, while Exit and Back close the app`() {
        val expired = vencida()
        // The other-code button clears the stored code and due date before Login opens.
        expired.findViewById<View>(R.id.btn_expired_login).performClick()
        assertEquals(LoginActivity::class.java.name, siguiente(expired))
        assertNull(DeviceIdManager.obtenerCodigo(app))
        assertNull(DeviceIdManager.obtenerVencimiento(app))

        // Each exit path gets a fresh launch, since the first activity has already finished.
        val otra = vencida()
        otra.findViewById<View>(R.id.btn_expired_exit).performClick()
        assertTrue(otra.isFinishing)
        val back = vencida()
        back.onBackPressedDispatcher.onBackPressed()
        assertTrue(back.isFinishing)
    }
}
