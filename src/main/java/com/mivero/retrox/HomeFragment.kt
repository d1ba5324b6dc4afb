/*
 * Shows a home screen with logo images, four collapsible descriptions and a rotating banner of
 * announcement images loaded over HTTP. onCreateView binds the views, then loadAnuncios fetches a
 * JSON list on the IO dispatcher and builds one ImageView and one dot per image URL on the main
 * thread. The advanceBanner runnable, posted on a main-looper Handler, flips the ViewFlipper,
 * calls updateDots and re-posts itself. onResume restarts that loop, onPause and onDestroyView
 * cancel it, and onDestroyView also nulls the view references so late callbacks find no view and
 * return.
 */
package com.mivero.retrox

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.ViewFlipper

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

class HomeFragment : Fragment() {

    /**
     * Bound to the main looper so the runnable can touch views on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var flipper: ViewFlipper? = null
    private var dots: LinearLayout? = null
    private var counter: TextView? = null
    private var placeholder: View? = null

    /**
     * Set only after a successful load; it gates both the rotation loop and the counter text, and
     * stays 0 when nothing was shown.
     */
    private var totalBanners = 0

    private val advanceBanner = object : Runnable {
        override fun run() {
            val f = flipper ?: return
            // Read from the flipper on every tick and floored at 3000 ms, so a flipInterval of
            // 2000 still waits 3000.
            val intervalMs = f.flipInterval.toLong().coerceAtLeast(3000L)
            if (totalBanners > 1 && f.childCount > 1) {
                f.showNext()
                updateDots(f.displayedChild)
            }
            // Re-posts even when nothing flipped, so the loop keeps running until removeCallbacks
            // cancels it.
            handler.postDelayed(this, intervalMs)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_home, container, false)

        flipper     = view.findViewById(R.id.banner_flipper)
        dots        = view.findViewById(R.id.banner_dots)
        counter     = view.findViewById(R.id.tv_banner_counter)
        placeholder = view.findViewById(R.id.banner_placeholder)

        // The view fields are assigned first because the coroutine started by loadAnuncios reads
        // them.
        loadImages(view)
        setupExpandableTexts(view)
        loadAnuncios()

        return view
    }

    // ── Logo images ────────────────────────────────────────────────────────────

    private fun loadImages(view: View) {
        val requestManager = Glide.with(this)
        requestManager.load(R.drawable.retrox_tv)
            .centerInside()
            .into(view.findViewById<ImageView>(R.id.img_retrox_tv))

        requestManager.load(R.drawable.retrox_plus)
            .centerInside()
            .into(view.findViewById<ImageView>(R.id.img_retrox_plus))

        requestManager.load(R.drawable.retrox_cartoons)
            .centerInside()
            .into(view.findViewById<ImageView>(R.id.img_retrox_cartoons))

        requestManager.load(R.drawable.retrox_music)
            .centerInside()
            .into(view.findViewById<ImageView>(R.id.img_retrox_music))

        requestManager.load(R.drawable.logo_retrox)
            .centerInside()
            .into(view.findViewById<ImageView>(R.id.img_logo_mision))
    }

    // ── Expandable description texts ───────────────────────────────────────────

    private fun setupExpandableTexts(view: View) {
        setupToggle(view, R.id.desc_retrox_tv,       R.id.btn_ver_mas_tv)
        setupToggle(view, R.id.desc_retrox_plus,      R.id.btn_ver_mas_plus)
        setupToggle(view, R.id.desc_retrox_cartoons,  R.id.btn_ver_mas_cartoons)
        setupToggle(view, R.id.desc_retrox_music,     R.id.btn_ver_mas_music)
    }

    private fun setupToggle(view: View, descId: Int, btnId: Int) {
        val desc = view.findViewById<TextView>(descId)
        val btn  = view.findViewById<TextView>(btnId)
        btn.setOnClickListener {
            // Four lines is the collapsed state; if the layout starts with another maxLines value,
            // the first click collapses to four instead of expanding.
            if (desc.maxLines == 4) {
                desc.maxLines = Int.MAX_VALUE
                btn.text = "Ver menos ▲"
            } else {
                desc.maxLines = 4
                btn.text = "Ver más ▼"
            }
        }
    }

    // ── Anuncios banners ───────────────────────────────────────────────────────

    private data class AnunciosData(val urls: List<String>, val intervalSec: Int)

    private fun loadAnuncios() {
        lifecycleScope.launch {
            val data = withContext(Dispatchers.IO) { fetchAnuncios() }
            // The fragment may have been detached while the fetch ran, and requireContext below
            // would then throw.
            if (!isAdded) return@launch

            val f = flipper ?: return@launch
            // Clears earlier children so a repeated load does not stack duplicate images and dots.
            f.removeAllViews()
            dots?.removeAllViews()

            // A null result means both sources failed or returned no usable images.
            if (data == null || data.urls.isEmpty()) {
                placeholder?.visibility = View.VISIBLE
                counter?.text = ""
                return@launch
            }

            placeholder?.visibility = View.GONE
            totalBanners = data.urls.size
            // Seconds become milliseconds clamped to 3–15 s: 5 gives 5000, 1 gives 3000, 20 gives
            // 15000.
            f.flipInterval = (data.intervalSec * 1000).coerceIn(3000, 15000)

            data.urls.forEachIndexed { idx, url ->
                val iv = ImageView(requireContext()).apply {
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    contentDescription = "Anuncio ${idx + 1}"
                }
                f.addView(iv)
                Glide.with(this@HomeFragment)
                    .load(url)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerCrop()
                    .into(iv)

                val dot = View(requireContext()).apply {
                    // Converts 8 dp to pixels; at density 2.0 the dot is 16 px with 8 px margins
                    // on each side.
                    val sz = (resources.displayMetrics.density * 8).toInt()
                    layoutParams = LinearLayout.LayoutParams(sz, sz).apply {
                        marginStart = (resources.displayMetrics.density * 4).toInt()
                        marginEnd = (resources.displayMetrics.density * 4).toInt()
                        gravity = Gravity.CENTER
                    }
                    // The first dot starts on because the flipper initially shows child 0.
                    setBackgroundResource(
                        if (idx == 0) R.drawable.bg_dot_on else R.drawable.bg_dot_off
                    )
                }
                dots?.addView(dot)
            }

            updateDots(0)
            // Removing any pending post first keeps a single rotation loop running.
            handler.removeCallbacks(advanceBanner)
            if (totalBanners > 1) {
                handler.postDelayed(advanceBanner, f.flipInterval.toLong())
            }
        }
    }

    private fun updateDots(active: Int) {
        val d = dots ?: return
        // Dot i matches flipper child i because both were added in the same loop.
        for (i in 0 until d.childCount) {
            d.getChildAt(i).setBackgroundResource(
                if (i == active) R.drawable.bg_dot_on else R.drawable.bg_dot_off
            )
        }
        // For active 0 of 3 banners the counter reads "1 / 3".
        counter?.text = if (totalBanners > 0) "${active + 1} / $totalBanners" else ""
    }

    // The announcements' base is the anuncios_base_url setting (strings.xml).
    private val ANUNCIOS_BASE by lazy { getString(R.string.anuncios_base_url) }
    /**
     * The file name is appended directly, so the base needs its own trailing slash; lazy delays
     * getString until the fragment first uses it.
     */
    private val ANUNCIOS_LISTA by lazy { "${ANUNCIOS_BASE}lista.json" }
    private val ANUNCIOS_INDEX by lazy { "${ANUNCIOS_BASE}index.php" }

    private fun fetchAnuncios(): AnunciosData? {
        // index.php is tried only when lista.json yields null for any reason.
        for (src in listOf(ANUNCIOS_LISTA, ANUNCIOS_INDEX)) {
            val data = try {
                run {
                    val conn = URL(src).openConnection() as HttpURLConnection
                    conn.connectTimeout = 8000
                    conn.readTimeout = 8000
                    conn.requestMethod = "GET"
                    conn.setRequestProperty("Accept", "application/json")
                    // A non-2xx status makes this source yield null so the next one is tried.
                    if (conn.responseCode !in 200..299) { conn.disconnect(); return@run null }
                    val text = conn.inputStream.bufferedReader().use { it.readText() }
                    conn.disconnect()
                    val json = JSONObject(text)
                    val arr  = json.optJSONArray("images") ?: return@run null
                    // Falls back to 5 seconds when the JSON has no interval.
                    val interval = json.optInt("intervalo_segundos", 5)
                    // Uses the JSON base_url or the configured base, forcing a trailing slash, so
                    // "img" becomes "img/".
                    val base = json.optString("base_url", ANUNCIOS_BASE).let {
                        if (it.endsWith("/")) it else "$it/"
                    }
                    val urls = mutableListOf<String>()
                    for (i in 0 until arr.length()) {
                        val name = arr.optString(i).trim()
                        if (name.isEmpty()) continue
                        // Names starting with "http" are kept as full URLs; others are joined to
                        // the base, so "a.jpg" with base "img/" gives "img/a.jpg".
                        urls.add(if (name.startsWith("http")) name else "$base$name")
                    }
                    if (urls.isEmpty()) return@run null
                    AnunciosData(urls, interval)
                }
            } catch (e: Exception) {
                null
            }
            if (data != null) return data
        }
        return null
    }

    override fun onResume() {
        super.onResume()
        // Cancels before re-posting so returning from pause never runs two loops; 5000 ms is used
        // if the flipper is gone.
        if (totalBanners > 1) {
            handler.removeCallbacks(advanceBanner)
            handler.postDelayed(advanceBanner, (flipper?.flipInterval ?: 5000).toLong())
        }
    }

    override fun onPause() {
        super.onPause()
        // Stops rotation while the fragment is not in the foreground.
        handler.removeCallbacks(advanceBanner)
    }

    override fun onDestroyView() {
        handler.removeCallbacks(advanceBanner)
        // Releases the destroyed view hierarchy; advanceBanner and updateDots then return early on
        // null.
        flipper = null; dots = null; counter = null; placeholder = null
        super.onDestroyView()
    }
}
