/*
 * Robolectric tests for the player, at a fixed clock of 10:00 on a Wednesday in Costa Rica so the
 * programme on air is known. Each test opens a channel by clicking its grid cell in MainActivity
 * and launching PlaybackActivity with the intent that click started, then checks the info panel,
 * the stream request, zapping with the D-pad and the channel drawer, whose order follows the
 * server's list rather than the grid.
 */
package com.mivero.retrox

import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.leanback.widget.VerticalGridView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset

class PlaybackActivityTest : RetroxTest() {

    // A Wednesday, 10:00 in Costa Rica
    override val reloj: Clock = Clock.fixed(Instant.parse("2026-12-16T16:00:00Z"), ZoneOffset.UTC)

    /** Opens the channel at [posicion] of the grid, as a click there does. */
    private fun reproducir(posicion: Int): PlaybackActivity {
        // The grid needs a session and the channels screen open.
        guardarSesion()
        val main = lanzar(MainActivity::class.java)
        main.findViewById<View>(R.id.btn_channels).performClick()
        esperar { main.findViewById<VerticalGridView>(R.id.channels_grid)?.getChildAt(posicion) }!!.performClick()
        // The recorded intent carries the channel id and stream URL into the player.
        return lanzar(PlaybackActivity::class.java, shadowOf(main).nextStartedActivity)
    }

    private fun texto(activity: PlaybackActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * Sends a key event, a key-down unless told otherwise, then waits once.
     */
    private fun tecla(activity: PlaybackActivity, code: Int, action: Int = KeyEvent.ACTION_DOWN) {
        activity.dispatchKeyEvent(KeyEvent(action, code))
        esperar { true }
    }

    @Test
    fun `plays the channel's first URL, shows number, name and programme on air, and the stream's error`() {
        val playback = reproducir(0) // Cine de Oro: no url, url2 set
        // Grid position 0 is Cine de Oro, and its number shows with two digits.
        assertEquals("02", texto(playback, R.id.tv_info_number))
        assertEquals("Cine de Oro", texto(playback, R.id.tv_info_name))
        // At 10:00 the programme on air is Matiné, 08:00 to 14:00; the wait ends once the text
        // starts with Estás.
        assertEquals(
            "Estás viendo: Matiné\n08:00 - 14:00 (hora Costa Rica)",
            esperar { texto(playback, R.id.tv_info_desc).takeIf { it.startsWith("Estás") } }
        )
        // The server replacement answers the stream with 404, shown as a toast.
        assertEquals("Error de servidor (HTTP 404)", esperar { toast() })
        // The request went to /streams/2/, the second URL, since the first is empty.
        assertNotNull(server.recibidos.find { it.first == "/streams/2/index.m3u8" })
    }

    @Test
    fun `OK opens the drawer and a pick plays it, Up and Down zap round the list, a channel with no URL says so`() {
        val playback = reproducir(2) // Retro Clásicos, the first of the server's list
        // Up from the first channel of the server's list wraps round to the last, Telenovelas;
        // Down comes back.
        tecla(playback, KeyEvent.KEYCODE_DPAD_UP)
        assertEquals("Telenovelas", texto(playback, R.id.tv_info_name))
        tecla(playback, KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals("Retro Clásicos", texto(playback, R.id.tv_info_name))

        // OK is sent as a key-up.
        tecla(playback, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.ACTION_UP)
        assertEquals(View.VISIBLE, playback.findViewById<View>(R.id.drawer_layout).visibility)
        val lista = playback.findViewById<RecyclerView>(R.id.rv_channels_drawer)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        Thread.sleep(1000) // the drawer ignores picks in its first 900 ms
        // Drawer position 4 is Noticias de Ayer, so the drawer follows server order, where the
        // grid has that channel at 3.
        esperar { lista.findViewHolderForAdapterPosition(4) }!!.itemView.performClick()
        assertEquals("Noticias de Ayer", texto(playback, R.id.tv_info_name))
        // An earlier toast may still be the latest, so the wait looks for the one starting with
        // Este.
        assertEquals("Este canal no tiene una URL válida.", esperar { toast()?.takeIf { it.startsWith("Este") } })

        // Opened again, only the row of the channel now on marks itself current
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        tecla(playback, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.ACTION_UP)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Visible rows are mapped back to adapter positions; only position 4, the channel playing,
        // is selected.
        val marcadas = (0 until lista.childCount).map { lista.getChildAt(it) }.filter { it.isSelected }
        assertEquals(listOf(4), marcadas.map { lista.getChildAdapterPosition(it) })
    }
}
