/*
 * Runs the full-screen TV playback screen: it plays a stream through the view model's player, lets
 * the remote step through channels, shows a slide-in banner with live programme text, and offers a
 * side drawer with the channel list. The service-expiry check runs first in onCreate, again on
 * each resume, and every 10 seconds while resumed; once expired, the player stops and the task is
 * replaced by ExpiredActivity. Before the player is wired, onCreate fills in the views; the
 * channel list then loads asynchronously into allChannels and currentChannelIndex. The key
 * handlers, the banner and the drawer adapter all read those two shared values. Every key passes
 * through dispatchKeyEvent first, and isDrawerOpen decides whether arrows change the channel or
 * move inside the drawer. Leaving the screen stops the player and finishes the activity.
 */
package com.mivero.retrox

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.viewModels
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

import java.util.Locale

import kotlinx.coroutines.launch

class PlaybackActivity : FragmentActivity() {

    private val viewModel: PlayerViewModel by viewModels()
    private lateinit var playerView: PlayerView
    lateinit var pbBuffering: ProgressBar
    private lateinit var drawerLayout: View
    lateinit var rvChannels: RecyclerView

    /**
     * Switches key routing: while false, arrows and channel keys change the channel; while true,
     * they fall through so focus can move through the drawer rows.
     */
    private var isDrawerOpen = false
    /**
     * Set in openDrawer; OK releases and row clicks within 900 ms of this time are ignored, so
     * events arriving right after the opening press don't pick a row.
     */
    var lastDrawerOpenTime: Long = 0

    private lateinit var layoutInfo: View
    private lateinit var tvInfoNumber: TextView
    private lateinit var tvInfoName: TextView
    private lateinit var tvInfoDesc: TextView
    private lateinit var imgInfoLogo: ImageView

    private val hideInfoHandler = Handler(Looper.getMainLooper())
    var allChannels: List<RetroChannel> = emptyList()
    /**
     * A value of -1 means the list has not loaded or no channel matched the launch id;
     * playSelectedChannel does nothing while it stays -1.
     */
    var currentChannelIndex = -1

    private val expiryHandler = Handler(Looper.getMainLooper())

    /**
     * Slides the banner left past its own width plus 100 px while fading it out, then removes it
     * from layout once the animation ends.
     */
    private val hideInfoRunnable = Runnable {
        layoutInfo.animate()
            .translationX(-layoutInfo.width.toFloat() - 100f)
            .alpha(0f)
            .setDuration(500)
            .withEndAction {
                layoutInfo.visibility = View.GONE
            }
            .start()
    }

    /**
     * The spinner is shown only in the buffering state; ready, ended and idle all hide it.
     */
    private val playerListener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            pbBuffering.visibility = if (playbackState == Player.STATE_BUFFERING) View.VISIBLE else View.GONE
        }
    }

    /**
     * Reposts itself every 10 seconds until the service expires or the activity finishes; onPause
     * removes it and onResume restarts it.
     */
    private val expiryCheck = object : Runnable {
        override fun run() {
            if (isFinishing) return
            if (DeviceIdManager.estaServicioVencido(this@PlaybackActivity)) {
                irAVencido()
            } else {
                expiryHandler.postDelayed(this, 10_000L) // chequear cada 10 segundos
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_playback)

        // Verificar vencimiento ANTES de arrancar el reproductor
        if (DeviceIdManager.estaServicioVencido(this)) {
            irAVencido()
            return // NO SEGUIR — el player nunca se inicializa
        }

        setupFullScreen()
        playerView = findViewById(R.id.player_view)
        // Without a controller, and with no focus, clicks or key listener on the player view, the
        // view never takes key events from the activity's own handling.
        playerView.useController = false
        playerView.isFocusable = false
        playerView.isFocusableInTouchMode = false
        playerView.isClickable = false
        playerView.setOnKeyListener(null)

        pbBuffering = findViewById(R.id.pb_buffering)
        drawerLayout = findViewById(R.id.drawer_layout)
        rvChannels = findViewById(R.id.rv_channels_drawer)

        layoutInfo = findViewById(R.id.layout_channel_info)
        tvInfoNumber = findViewById(R.id.tv_info_number)
        tvInfoName = findViewById(R.id.tv_info_name)
        tvInfoDesc = findViewById(R.id.tv_info_desc)
        imgInfoLogo = findViewById(R.id.img_info_logo)

        // The player is attached before any stream is requested, so the first frames render in
        // this view.
        playerView.player = viewModel.player

        // If ID_CANAL is absent, -1 is searched for, so the index stays -1 unless some channel
        // actually has that id.
        val idCanalInicial = intent.getIntExtra("ID_CANAL", -1)
        val urlInicial = intent.getStringExtra("URL_STREAM")

        setupDrawer(idCanalInicial)

        // Playback of the launch URL starts right away without waiting for the channel list; the
        // banner appears only after the list loads and the id is found.
        if (urlInicial != null) {
            pbBuffering.visibility = View.VISIBLE
            viewModel.reproducirCanal(urlInicial)
        }

        viewModel.player.addListener(playerListener)

        // Null values are skipped; each non-null error message shows a long toast and hides the
        // spinner, since buffering will not finish.
        lifecycleScope.launch {
            viewModel.error.collect { mensaje ->
                if (mensaje != null) {
                    Toast.makeText(this@PlaybackActivity, mensaje, Toast.LENGTH_LONG).show()
                    pbBuffering.visibility = View.GONE
                }
            }
        }
    }

    private fun setupFullScreen() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val windowInsetsController = WindowInsetsControllerCompat(window, window.decorView)
        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
        windowInsetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    /**
     * Loads the channels asynchronously, then records the list and the launch index, shows the
     * banner and installs the adapter. When a channel appears twice, indexOf picks its first
     * occurrence.
     */
    private fun setupDrawer(initialChannelId: Int) {
        rvChannels.layoutManager = LinearLayoutManager(this)
        val repository = RetroxRepository(this)
        lifecycleScope.launch {
            val result = repository.getChannels()
            result.onSuccess { list ->
                allChannels = list
                currentChannelIndex = list.indexOfFirst { it.id == initialChannelId }

                if (currentChannelIndex != -1) {
                    showChannelInfoBanner(allChannels[currentChannelIndex])
                }

                rvChannels.adapter = DrawerAdapter(allChannels) { canal ->
                    val timeSinceOpen = System.currentTimeMillis() - lastDrawerOpenTime
                    // A click within 900 ms of opening the drawer is dropped, and the drawer stays
                    // open.
                    if (timeSinceOpen > 900) {
                        currentChannelIndex = allChannels.indexOf(canal)
                        playSelectedChannel()
                        closeDrawer()
                    }
                }
            }
            result.onFailure {
                Toast.makeText(this@PlaybackActivity, "Error al cargar canales", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Four key codes count as confirm: D-pad centre, Enter, numpad Enter and gamepad A.
     */
    private fun isOkKey(keyCode: Int): Boolean {
        return keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
               keyCode == KeyEvent.KEYCODE_ENTER ||
               keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER ||
               keyCode == KeyEvent.KEYCODE_BUTTON_A
    }

    /**
     * Checks run in this order and returning true consumes the event. With the drawer closed, OK
     * down is swallowed and OK up opens it. With it open, OK up within 900 ms is swallowed, and
     * later releases reach super for the focused row. Arrows while open also go to super so the
     * list can move focus.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val keyCode = event.keyCode

        // OK key up = abrir drawer
        if (isOkKey(keyCode) && event.action == KeyEvent.ACTION_UP) {
            if (!isDrawerOpen) { openDrawer(); return true }
            if (System.currentTimeMillis() - lastDrawerOpenTime < 900) return true
        }

        // Bloquear OK key-down cuando drawer cerrado
        if (isOkKey(keyCode) && event.action == KeyEvent.ACTION_DOWN && !isDrawerOpen) return true

        // Channel changes fire on key down; up goes to the previous channel and down to the next.
        if (!isDrawerOpen && event.action == KeyEvent.ACTION_DOWN) {
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_CHANNEL_UP -> { changeChannel(false); return true }
                KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN -> { changeChannel(true); return true }
            }
        }

        // BACK cierra drawer SIN llamar super
        if (keyCode == KeyEvent.KEYCODE_BACK && isDrawerOpen) {
            // Both down and up are consumed so the activity's default back handling never runs;
            // the drawer closes on the release only.
            if (event.action == KeyEvent.ACTION_UP) closeDrawer()
            return true
        }

        return super.dispatchKeyEvent(event)
    }

    /**
     * These are the same drawer-closed rules as in dispatchKeyEvent, applied to events that reach
     * the activity's own key callbacks.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // OK con drawer cerrado = consumir, no pasar a ningún hijo
        if (isOkKey(keyCode) && !isDrawerOpen) return true
        // Flechas con drawer cerrado = consumir (dispatchKeyEvent ya las maneja con changeChannel)
        if (!isDrawerOpen && (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN)) return true
        // Consumir BACK con drawer abierto
        if (keyCode == KeyEvent.KEYCODE_BACK && isDrawerOpen) return true
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        // Consumir OK en KEY_UP
        if (isOkKey(keyCode)) return true
        // Consumir BACK con drawer abierto
        if (keyCode == KeyEvent.KEYCODE_BACK && isDrawerOpen) return true
        return super.onKeyUp(keyCode, event)
    }

    /**
     * Wraps around at both ends. With 5 channels, index 4 forward gives 0 and index 0 back gives
     * 4. From -1, forward gives 0 and back gives -2, which wraps to 4.
     */
    private fun changeChannel(forward: Boolean) {
        if (allChannels.isEmpty()) return
        if (forward) { currentChannelIndex++; if (currentChannelIndex >= allChannels.size) currentChannelIndex = 0 }
        else { currentChannelIndex--; if (currentChannelIndex < 0) currentChannelIndex = allChannels.size - 1 }
        playSelectedChannel()
    }

    /**
     * Both the drawer click handler and changeChannel use this method; it shows the banner and
     * spinner before asking the view model to play the channel's activeUrl.
     */
    fun playSelectedChannel() {
        if (currentChannelIndex == -1) return
        val canal = allChannels[currentChannelIndex]
        showChannelInfoBanner(canal)
        pbBuffering.visibility = View.VISIBLE
        viewModel.reproducirCanal(canal.activeUrl)
    }

    fun showChannelInfoBanner(canal: RetroChannel) {
        // Cancelling the pending hide restarts the 5-second timer on every channel change.
        hideInfoHandler.removeCallbacks(hideInfoRunnable)
        // Shows the 1-based position padded to two digits: index 4 shows "05", index 99 shows
        // "100", and index -1 would show "00".
        tvInfoNumber.text = String.format(Locale.getDefault(), "%02d", currentChannelIndex + 1)
        tvInfoName.text = canal.nombre
        tvInfoDesc.text = canal.categoria ?: "Contenido Retro"
        // The channel's own logo wins; the LOGO_CANAL extra is used only when that is null or
        // empty. With neither, the previous image stays in place.
        val logoUrl = if (!canal.logo.isNullOrEmpty()) canal.logo else intent.getStringExtra("LOGO_CANAL")
        if (!logoUrl.isNullOrEmpty()) {
            Glide.with(imgInfoLogo.context).load(logoUrl)
                .centerInside().diskCacheStrategy(DiskCacheStrategy.ALL).into(imgInfoLogo)
        }
        layoutInfo.visibility = View.VISIBLE
        layoutInfo.translationX = -600f
        layoutInfo.alpha = 0f
        layoutInfo.animate().translationX(0f).alpha(1f).setDuration(500).start()
        hideInfoHandler.postDelayed(hideInfoRunnable, 5000)

        // A new repository fetches the programme guide for each banner. The result is applied only
        // if the same channel is still current, so fast zapping never shows another channel's
        // programme.
        lifecycleScope.launch {
            val repo = RetroxRepository(this@PlaybackActivity)
            repo.getEpg(canal.id, canal.nombre).onSuccess { epg ->
                if (isFinishing) return@onSuccess // actividad cerrándose, ignorar
                val currentCanal = allChannels.getOrNull(currentChannelIndex)
                if (currentCanal?.id == canal.id) {
                    val enVivo = epg.enVivo
                    if (enVivo?.titulo?.isNotBlank() == true) {
                        // With both times this gives "start - end", with one it gives just that
                        // time, and with neither it is empty and only the title is shown.
                        val horario = listOfNotNull(enVivo.inicio, enVivo.fin).joinToString(" - ")
                        tvInfoDesc.text = if (horario.isNotBlank())
                            "Estás viendo: ${enVivo.titulo}\n$horario (hora Costa Rica)"
                        else "Estás viendo: ${enVivo.titulo}"
                    } else if (epg.esFinDeSemana == true && !epg.finDeSemanaMensaje.isNullOrBlank()) {
                        tvInfoDesc.text = epg.finDeSemanaMensaje
                    } else {
                        tvInfoDesc.text = canal.categoria ?: "Contenido Retro"
                    }
                }
            }
        }
    }

    /**
     * Records the open time and slides the drawer in over 280 ms. It then rebinds rows so the
     * selected mark follows currentChannelIndex and scrolls to that row.
     */
    private fun openDrawer() {
        isDrawerOpen = true
        lastDrawerOpenTime = System.currentTimeMillis()
        drawerLayout.visibility = View.VISIBLE
        drawerLayout.animate().translationX(0f).setDuration(280).start()
        // Rebind the rows so only the current channel's keeps the selected mark
        rvChannels.adapter?.notifyDataSetChanged()
        // Scroll al canal actual
        if (currentChannelIndex != -1) rvChannels.scrollToPosition(currentChannelIndex)
        rvChannels.postDelayed({
            // Skipped if the drawer was closed during the 450 ms wait. If the target row is not
            // laid out yet, the list itself takes focus.
            if (!isDrawerOpen) return@postDelayed
            val targetPos = if (currentChannelIndex >= 0) currentChannelIndex else 0
            val vh = rvChannels.findViewHolderForAdapterPosition(targetPos)
            if (vh != null) {
                // Marcar visualmente el canal actual
                vh.itemView.isSelected = true
                vh.itemView.requestFocus()
            } else {
                rvChannels.requestFocus()
            }
        }, 450)
    }

    fun closeDrawer() {
        // The flag flips before the 300 ms slide-out, so arrow keys go back to zapping channels
        // while the drawer is still animating.
        isDrawerOpen = false
        drawerLayout.animate()
            .translationX(-drawerLayout.width.toFloat())
            .setDuration(300)
            .withEndAction { drawerLayout.visibility = View.GONE }
            .start()
    }

    override fun onStop() {
        super.onStop()
        // Stopping also finishes the activity, so leaving the screen ends playback for good;
        // coming back needs a new launch.
        viewModel.player.stop()
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pending runnables are removed so neither the expiry check nor the banner hide can run
        // after destruction.
        expiryHandler.removeCallbacks(expiryCheck)
        hideInfoHandler.removeCallbacks(hideInfoRunnable)
        viewModel.player.removeListener(playerListener)
        viewModel.player.stop()
    }

    /**
     * This check runs on every resume, including the first one after onCreate, before the periodic
     * check is (re)started.
     */
    override fun onResume() {
        super.onResume()
        // Verificar vencimiento al volver
        if (DeviceIdManager.estaServicioVencido(this)) {
            irAVencido()
            return
        }
        // Arrancar verificación periódica
        expiryHandler.removeCallbacks(expiryCheck)
        expiryHandler.post(expiryCheck)
    }

    override fun onPause() {
        super.onPause()
        expiryHandler.removeCallbacks(expiryCheck)
    }

    private fun irAVencido() {
        // Detener el player PRIMERO antes de cualquier navegación
        try { viewModel.player.stop() } catch (_: Exception) {}
        expiryHandler.removeCallbacks(expiryCheck)
        // Clearing the task means back cannot return to playback from the expired screen.
        startActivity(Intent(this, ExpiredActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        })
        finish()
    }

    /**
     * Declared inner so each row can read the activity's currentChannelIndex; clicks are passed to
     * the handler given by setupDrawer.
     */
    inner class DrawerAdapter(
        private val channels: List<RetroChannel>,
        private val onClick: (RetroChannel) -> Unit
    ) : RecyclerView.Adapter<DrawerAdapter.ViewHolder>() {

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val imgLogo: ImageView = view.findViewById(R.id.img_logo)
            val tvName: TextView = view.findViewById(R.id.tv_name)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_channel_drawer, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val canal = channels[position]
            holder.tvName.text = canal.nombre
            // Only the row at currentChannelIndex is marked; openDrawer's notifyDataSetChanged
            // refreshes this after channel changes.
            holder.itemView.isSelected = position == currentChannelIndex
            // The row logo uses the channel's logo alone, with no fallback to the launch extra.
            Glide.with(holder.itemView.context).load(canal.logo).into(holder.imgLogo)
            holder.itemView.setOnClickListener { onClick(canal) }
        }

        override fun getItemCount() = channels.size
    }
}
