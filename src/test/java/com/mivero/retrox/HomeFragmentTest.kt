/*
 * Robolectric tests for the home screen that MainActivity shows first with a saved session. One
 * follows the announcements banner, whose counter, dots and flipper track the same slide and
 * advance on a timer, then the brand images and a description's Ver más toggle; the other stops
 * the server so the banner's list never loads and the placeholder shows.
 */
package com.mivero.retrox

import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.ViewFlipper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class HomeFragmentTest : RetroxTest() {

    /**
     * Returns the content container rather than the activity, so lookups stay within the home
     * screen.
     */
    private fun home(): View {
        guardarSesion()
        return lanzar(MainActivity::class.java).findViewById(R.id.main_content_container)
    }

    @Test
    fun `brand images, the announcements with dots, counter and flips, and each description's toggle`() {
        val home = home()
        val counter = home.findViewById<TextView>(R.id.tv_banner_counter)
        // The counter is empty until the list loads; three announcements give 1 / 3.
        assertEquals("1 / 3", esperar { counter.text.toString().ifEmpty { null } })
        assertEquals(3, home.findViewById<ViewFlipper>(R.id.banner_flipper).childCount)
        val dots = home.findViewById<LinearLayout>(R.id.banner_dots)
        assertEquals(3, dots.childCount)
        assertEquals(View.GONE, home.findViewById<View>(R.id.banner_placeholder).visibility)

        // Six seconds of main-looper time advance the banner once, to 2 / 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertEquals("2 / 3", counter.text.toString())
        val on = app.getDrawable(R.drawable.bg_dot_on)!!.constantState
        // Drawables are compared through their constant state, shared by drawables loaded from the
        // same resource; only the second dot uses bg_dot_on.
        assertEquals(listOf(false, true, false), (0 until 3).map { dots.getChildAt(it).background.constantState == on })

        // Each brand image may get its drawable after a load, so each is waited for.
        for (img in listOf(R.id.img_retrox_tv, R.id.img_retrox_plus, R.id.img_retrox_cartoons, R.id.img_retrox_music, R.id.img_logo_mision)) {
            assertNotNull(esperar { home.findViewById<ImageView>(img).drawable })
        }

        val desc = home.findViewById<TextView>(R.id.desc_retrox_music)
        val boton = home.findViewById<TextView>(R.id.btn_ver_mas_music)
        // The first click lifts the line limit and swaps the label; the second restores four
        // lines.
        boton.performClick()
        assertEquals(Int.MAX_VALUE, desc.maxLines)
        assertEquals("Ver menos ▲", boton.text.toString())
        boton.performClick()
        assertEquals(4, desc.maxLines)
        assertEquals("Ver más ▼", boton.text.toString())
    }

    @Test
    fun `without the announcements list it shows the placeholder`() {
        // With the server stopped the list request fails, and the placeholder turns visible.
        server.stop()
        val placeholder = home().findViewById<View>(R.id.banner_placeholder)
        assertNotNull(esperar { placeholder.takeIf { it.visibility == View.VISIBLE } })
    }
}
