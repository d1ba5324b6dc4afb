/*
 * Hosts the main screen: bottom buttons swap fragments in main_content_container, and another
 * button shows a notifications overlay. Before navigating, and in onCreate and onResume, the code
 * asks DeviceIdManager.estaServicioVencido whether the service has expired; if so, irAVencido
 * stops polling and opens ExpiredActivity in a cleared task. While resumed, checkVencimiento
 * repeats that check every 15 seconds on a main-looper handler, and onPause removes it. Back first
 * hides the overlay, then returns to HomeFragment, and on Home exits only on a second press within
 * 2 seconds.
 */
package com.mivero.retrox

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

class MainActivity : FragmentActivity() {

    /**
     * Time of the last back press on Home; starting at 0 makes the first press always show the
     * toast.
     */
    private var backPressedTime: Long = 0
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself only while not expired; the isFinishing guard keeps a run queued before
     * finish() from redirecting again.
     */
    private val checkVencimiento = object : Runnable {
        override fun run() {
            if (isFinishing) return
            if (DeviceIdManager.estaServicioVencido(this@MainActivity)) {
                irAVencido()
            } else {
                handler.postDelayed(this, 15_000L) // revisa cada 15 seg
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Returning here skips fragment, navigation and back setup on an activity that is already
        // finishing.
        if (DeviceIdManager.estaServicioVencido(this)) {
            irAVencido()
            return
        }

        // On recreation the fragment manager restores the shown fragment, so Home is added only on
        // first creation.
        if (savedInstanceState == null) {
            replaceFragment(HomeFragment())
        }

        setupNavigation()

        // Tied to this activity's lifecycle, so the dispatcher drops it when the activity is
        // destroyed.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val notificationsOverlay = findViewById<View>(R.id.notifications_overlay)
                if (notificationsOverlay.visibility == View.VISIBLE) {
                    notificationsOverlay.visibility = View.GONE
                    return
                }

                val currentFragment = supportFragmentManager.findFragmentById(R.id.main_content_container)
                if (currentFragment !is HomeFragment) {
                    replaceFragment(HomeFragment())
                } else {
                    // Example: a press at t=10000 stores it; a press at 11500 exits because 12000
                    // > 11500, while one at 12500 shows the toast again and restarts the window.
                    if (backPressedTime + 2000 > System.currentTimeMillis()) {
                        finishAffinity()
                    } else {
                        Toast.makeText(this@MainActivity, "Pulsa atrás de nuevo para salir", Toast.LENGTH_SHORT).show()
                        backPressedTime = System.currentTimeMillis()
                    }
                }
            }
        })
    }

    private fun setupNavigation() {
        findViewById<View>(R.id.btn_home).setOnClickListener {
            if (checkOrExit()) return@setOnClickListener
            replaceFragment(HomeFragment())
        }
        findViewById<View>(R.id.btn_channels).setOnClickListener {
            if (checkOrExit()) return@setOnClickListener
            replaceFragment(ChannelsFragment())
        }
        findViewById<View>(R.id.btn_notifications).setOnClickListener {
            if (checkOrExit()) return@setOnClickListener
            findViewById<View>(R.id.notifications_overlay).visibility = View.VISIBLE
            findViewById<View>(R.id.btn_close_notifications).requestFocus()
        }
        findViewById<View>(R.id.btn_close_notifications).setOnClickListener {
            findViewById<View>(R.id.notifications_overlay).visibility = View.GONE
            findViewById<View>(R.id.btn_notifications).requestFocus()
        }
        findViewById<View>(R.id.btn_settings).setOnClickListener {
            if (checkOrExit()) return@setOnClickListener
            replaceFragment(SettingsFragment())
        }
        // Long press en logo para cerrar sesión
        findViewById<View>(R.id.logo_retrox).setOnLongClickListener {
            DeviceIdManager.cerrarSesionCompleta(this)
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            true
        }
    }

    /**
     * True means the redirect already happened, so every caller must stop at once.
     */
    private fun checkOrExit(): Boolean {
        if (DeviceIdManager.estaServicioVencido(this)) {
            irAVencido()
            return true
        }
        return false
    }

    private fun replaceFragment(fragment: Fragment) {
        // Rechecked here because onCreate and the back handler call this without checking first.
        if (checkOrExit()) return
        val current = supportFragmentManager.findFragmentById(R.id.main_content_container)
        // Same class means no transaction; tapping Channels while on Channels keeps the existing
        // instance and its state.
        if (current?.javaClass == fragment.javaClass) return
        supportFragmentManager.beginTransaction()
            .replace(R.id.main_content_container, fragment)
            .commit()
    }

    private fun irAVencido() {
        handler.removeCallbacks(checkVencimiento)
        val intent = Intent(this, ExpiredActivity::class.java).apply {
            // CLEAR_TASK with NEW_TASK empties the task, so back cannot return to this screen.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        startActivity(intent)
        finish()
    }

    override fun onResume() {
        super.onResume()
        if (DeviceIdManager.estaServicioVencido(this)) irAVencido()
        else {
            // Removing before posting leaves a single chain, so repeated resumes do not stack
            // polling loops; the post runs the first check immediately.
            handler.removeCallbacks(checkVencimiento)
            handler.post(checkVencimiento)
        }
    }

    override fun onPause() {
        super.onPause()
        // Polling stops in the background; onResume restarts it with a fresh check.
        handler.removeCallbacks(checkVencimiento)
    }
}
