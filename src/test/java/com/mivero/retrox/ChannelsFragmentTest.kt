/*
 * Robolectric tests for the channels screen reached from MainActivity's channels button, run
 * against the server replacement that RetroxTest starts. The first test follows the fetched list
 * through the view model, the count label and the category chips to the grid, whose click starts
 * PlaybackActivity with the channel's id and stream URL. The other two store a session first and
 * check where a refused token or the expired marker token sends the app.
 */
package com.mivero.retrox

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.leanback.widget.VerticalGridView
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ChannelsFragmentTest : RetroxTest() {

    /**
     * Launches MainActivity, opens the channels screen, then calls esperar with a condition met at
     * once before handing back the activity.
     */
    private fun canales(): MainActivity {
        val main = lanzar(MainActivity::class.java)
        main.findViewById<View>(R.id.btn_channels).performClick()
        esperar { true }
        return main
    }

    @Test
    fun `channels sorted by orden, their count and a chip per category, a chip that filters and a click that plays`() {
        guardarSesion()
        val main = canales()
        val count = main.findViewById<TextView>(R.id.tv_channels_count)
        // The count label starts empty, so the wait turns empty text into null and ends once the
        // count arrives: six channels give 6 canales.
        assertEquals("6 canales", esperar { count.text.toString().ifEmpty { null } })
        val fragment = main.supportFragmentManager.findFragmentById(R.id.main_content_container)!!
        val viewModel = ViewModelProvider(fragment)[ChannelsViewModel::class.java]
        // The view model is looked up from the fragment in the content container, so it is the
        // instance the screen fills.
        assertEquals(
            listOf("Cine de Oro", "Caricaturas 90", "Retro Clásicos", "Noticias de Ayer", "Videoclips 80", "Telenovelas"),
            viewModel.channels.value!!.map { it.nombre }
        )
        val chips = main.findViewById<LinearLayout>(R.id.layout_category_chips)
        val chip = { i: Int -> chips.getChildAt(i) as TextView }
        assertEquals(listOf("Todos", "Infantil", "Música", "Películas", "Series"), (0 until chips.childCount).map { chip(it).text.toString() })

        // Picking Series narrows the view model's list to its two channels, and the count label
        // follows with 2 canales.
        chip(4).performClick()
        esperar { true }
        assertEquals(listOf("Retro Clásicos", "Telenovelas"), viewModel.channels.value!!.map { it.nombre })
        assertEquals("2 canales", count.text.toString())
        assertEquals(listOf(false, false, false, false, true), (0 until 5).map { chip(it).isSelected })

        val grid = main.findViewById<VerticalGridView>(R.id.channels_grid)
        // With the Series filter on, cell 0 is Retro Clásicos; its click is expected to start
        // playback with id 1.
        esperar { grid.getChildAt(0) }!!.performClick()
        val playback = shadowOf(main).nextStartedActivity
        assertEquals(PlaybackActivity::class.java.name, playback.component!!.className)
        assertEquals(1, playback.getIntExtra("ID_CANAL", -1))
        // The stream URL is api_base_url with streams/<id>/index.m3u8 appended, so id 1 gives
        // streams/1/index.m3u8.
        assertEquals(app.getString(R.string.api_base_url) + "streams/1/index.m3u8", playback.getStringExtra("URL_STREAM"))
    }

    @Test
    fun `a token the server refuses ends the local session and opens Login`() {
        // A token the server replacement refuses.
        guardarSesion("cerrado-en-otro-tv")
        val main = canales()
        assertEquals(LoginActivity::class.java.name, siguiente(main))
        assertEquals("Sesión expirada", toast())
        // The stored token reads back as null once the session has ended.
        assertNull(DeviceIdManager.obtenerToken(app))
    }

    @Test
    fun `the expired marker opens Expired`() {
        // Token expired with activo false: even a due date far ahead doesn't keep the channels
        // screen open, and Expired opens instead.
        DeviceIdManager.guardarSesion(app, "expired", "Ana Rojas", 60, activo = false, fechaVencimiento = "2099-01-01")
        assertEquals(ExpiredActivity::class.java.name, siguiente(canales()))
    }
}
