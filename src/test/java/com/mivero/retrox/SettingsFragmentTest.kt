/*
 * Robolectric tests for the settings screen opened from MainActivity with a saved session. They
 * check the account labels built from the stored session, the device counts and list from
 * devices.php with this TV marked, the code toggle, and the logout, which sends logout.php the
 * token and device id and clears the session but keeps the device id. A second test feeds its own
 * device list.
 */
package com.mivero.retrox

import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.text.SimpleDateFormat
import java.util.Locale

class SettingsFragmentTest : RetroxTest() {

    /**
     * Kept so the logout check can see which activity MainActivity starts.
     */
    private lateinit var main: MainActivity

    private fun ajustes(): View {
        guardarSesion()
        main = lanzar(MainActivity::class.java)
        main.findViewById<View>(R.id.btn_settings).performClick()
        // Waits for the devices label, present once the settings screen is in place, and works
        // from the root view.
        return esperar { main.findViewById<View>(R.id.tv_account_devices) }!!.rootView
    }

    private fun View.texto(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun `account, devices, version, the code shown and hidden, and logout`() {
        val v = ajustes()
        assertEquals("Bienvenido, Ana Rojas", v.texto(R.id.tv_username))
        assertEquals("Activa", v.texto(R.id.tv_info_status))
        // The 3 devices split into a base plus one extra.
        assertEquals("Plan: Familiar · máx. 3 disp. (+1 extra)", v.texto(R.id.tv_info_plan_val))
        val fecha = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(DeviceIdManager.obtenerVencimiento(app)!!)!!
        // The stored yyyy-MM-dd HH:mm:ss date is shown as dd/MM/yyyy HH:mm in the default locale.
        assertEquals("Vencimiento: " + SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(fecha), v.texto(R.id.tv_info_vencimiento_val))
        assertEquals("v1.0", v.texto(R.id.tv_app_version))

        // The wait ends on text starting with En uso: 2 in use of 3, where 3 = base 2 + 1 extra.
        assertEquals("En uso: 2 / 3  (base 2 + 1 extra)", esperar { v.texto(R.id.tv_devices_limit).takeIf { it.startsWith("En uso") } })
        val local = DeviceIdManager.obtenerModeloDispositivo()
        // This TV comes first under its local model name and is marked, then the other devices.
        assertEquals("• $local  ← este TV\n• Xiaomi Mi Box S\n• Otro dispositivo", v.texto(R.id.tv_account_devices))

        val toggle = v.findViewById<TextView>(R.id.tv_toggle_password)
        // The code starts masked; the toggle shows it and hides it again.
        assertEquals("••••••", v.texto(R.id.tv_info_password))
        toggle.performClick()
        assertEquals("RTX-2024", v.texto(R.id.tv_info_password))
        assertEquals("Ocultar", toggle.text.toString())
        toggle.performClick()
        assertEquals("••••••", v.texto(R.id.tv_info_password))

        val deviceId = DeviceIdManager.obtenerDeviceId(app)
        v.findViewById<View>(R.id.btn_logout).performClick()
        assertEquals(LoginActivity::class.java.name, siguiente(main))
        val logout = recibido("/logout.php")!!
        assertEquals("demo-sala", logout.getString("token"))
        assertEquals(deviceId, logout.getString("device_id"))
        assertNull(DeviceIdManager.obtenerToken(app))
        assertNull(DeviceIdManager.obtenerNombreCliente(app))
        // The device id outlives the logout.
        assertEquals(deviceId, DeviceIdManager.obtenerDeviceId(app))
    }

    @Test
    fun `this TV in the server's list shows once, under this TV's name`() {
        val selfId = DeviceIdManager.obtenerDeviceId(app)
        // The server's list puts this TV second, under the model Sala.
        servidorPropio(
            "/devices.php" to json(200, """{"status":"success","en_uso":2,"dispositivos":[
                {"device_id":"otro","device_model":"Dispositivo TV"},{"device_id":"$selfId","device_model":"Sala"}]}""")
        )
        val v = ajustes()
        val local = DeviceIdManager.obtenerModeloDispositivo()
        // This TV appears once, in the server's order, under the local model name rather than
        // Sala.
        assertEquals("• Otro dispositivo\n• $local  ← este TV", esperar { v.texto(R.id.tv_account_devices).takeIf { it.contains("Otro") } })
    }
}
