/*
 * Robolectric tests for MainActivity, which hosts home, settings and channels in one content
 * container. They walk the side buttons and Back, where Back first hides the notifications
 * overlay, then returns to home, then needs two presses to exit; they check that a long press on
 * the logo logs out; and they watch the periodic expiry check move a running session to Expired.
 */
package com.mivero.retrox

import android.os.Looper
import android.view.View
import com.mivero.retrox.stubs.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class MainActivityTest : RetroxTest() {

    /**
     * The fragment now in the content container.
     */
    private fun MainActivity.pantalla() = supportFragmentManager.findFragmentById(R.id.main_content_container)

    /**
     * Clicks a view, then calls esperar with a condition met at once before the next check.
     */
    private fun MainActivity.clic(id: Int) {
        findViewById<View>(id).performClick()
        esperar { true }
    }

    @Test
    fun `navigation, the notifications overlay and Back up to the second press that exits`() {
        guardarSesion()
        val main = lanzar(MainActivity::class.java)
        assertTrue(main.pantalla() is HomeFragment)
        main.clic(R.id.btn_settings)
        assertTrue(main.pantalla() is SettingsFragment)
        main.clic(R.id.btn_channels)
        assertTrue(main.pantalla() is ChannelsFragment)
        main.clic(R.id.btn_notifications)
        val overlay = main.findViewById<View>(R.id.notifications_overlay)
        assertEquals(View.VISIBLE, overlay.visibility)

        // With the overlay open, Back only hides it; the channels screen stays.
        main.onBackPressedDispatcher.onBackPressed()
        assertEquals(View.GONE, overlay.visibility)
        assertTrue(main.pantalla() is ChannelsFragment)
        // From channels, Back returns to home.
        main.onBackPressedDispatcher.onBackPressed()
        esperar { true }
        assertTrue(main.pantalla() is HomeFragment)
        // The first Back on home only warns.
        main.onBackPressedDispatcher.onBackPressed()
        assertEquals("Pulsa atrás de nuevo para salir", toast())
        assertFalse(main.isFinishing)
        // A second press finishes the activity.
        main.onBackPressedDispatcher.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun `a long press on the logo ends the session and opens Login`() {
        guardarSesion()
        val main = lanzar(MainActivity::class.java)
        // Both the token and the activation code are cleared.
        main.findViewById<View>(R.id.logo_retrox).performLongClick()
        assertEquals(LoginActivity::class.java.name, siguiente(main))
        assertNull(DeviceIdManager.obtenerToken(app))
        assertNull(DeviceIdManager.obtenerCodigo(app))
    }

    @Test
    fun `the service expiring while it is open sends it to Expired at the next 15 s check`() {
        // Due five seconds after Costa Rica now, so the session is live at launch.
        AppHost.guardarSesion(app, "demo-sala", AppHost.ahoraCR().plusSeconds(5))
        val main = lanzar(MainActivity::class.java)
        // Sleeps 5.5 s of real time so the due date is behind.
        Thread.sleep(5500)
        // Ten seconds of looper time: no check has fired yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertNull(shadowOf(main).nextStartedActivity)
        // Six more make sixteen, past the fifteen-second check, which finds the date past and
        // starts Expired.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertEquals(ExpiredActivity::class.java.name, shadowOf(main).nextStartedActivity?.component?.className)
    }
}
