/*
 * Owns one ExoPlayer for the view model's lifetime. The player uses an HTTP data source that sends
 * a fixed desktop-browser user agent and follows redirects between http and https. reproducirCanal
 * clears any earlier error, rejects null or blank URLs, and loads the URL as an HLS stream.
 * Playback failures reach the UI as text through the error StateFlow. The player is released in
 * onCleared.
 */
package com.mivero.retrox

import android.app.Application
import android.util.Log

import androidx.lifecycle.AndroidViewModel
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class PlayerViewModel(application: Application) : AndroidViewModel(application) {

    val player: ExoPlayer
    /**
     * Null means no error; only the player listener and reproducirCanal write it.
     */
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    private val dataSourceFactory = DefaultHttpDataSource.Factory()
        .setUserAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/119.0.0.0 Safari/537.36")
        .setAllowCrossProtocolRedirects(true)

    init {
        player = ExoPlayer.Builder(application)
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(application)
                    .setDataSourceFactory(dataSourceFactory)
            )
            .build()

        player.addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                Log.e("PlayerViewModel", "Error de reproducción: ${error.message}", error)
                val cause = error.cause
                // HTTP status failures read like "Error de servidor (HTTP 404)"; any other cause
                // shows the exception's error code name.
                _error.value = when {
                    cause is HttpDataSource.InvalidResponseCodeException ->
                        "Error de servidor (HTTP ${cause.responseCode})"
                    else -> "Error de reproducción: ${error.errorCodeName}"
                }
            }
        })
    }

    fun reproducirCanal(urlStream: String?) {
        // Cleared first, so an old error never outlives a new attempt.
        _error.value = null
        if (urlStream.isNullOrBlank()) {
            _error.value = "Este canal no tiene una URL válida."
            return
        }

        Log.d("PlayerViewModel", "Reproduciendo: $urlStream")

        val mediaItem = MediaItem.Builder()
            .setUri(urlStream)
            .setMimeType(MimeTypes.APPLICATION_M3U8)
            .build()
        player.setMediaItem(mediaItem)
        player.prepare()
        player.play()
    }

    override fun onCleared() {
        // The player must not be touched after this, since the view model is being discarded.
        player.release()
        super.onCleared()
    }
}
