package com.mivero.retrox

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.viewModels
import androidx.fragment.app.FragmentActivity
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Pantalla de servicio vencido.
 *
 * Esta activity:
 *   - Muestra los datos del cliente (nombre, plan, fecha de vencimiento)
 *   - Mantiene la sesión de fondo (no llama cerrarSesionCompleta hasta
 *     confirmarlo el usuario)
 *   - Ofrece botones D-pad-friendly para el mando del TV:
 *       1. "Ya renové, verificar"  → vuelve a validar el código guardado
 *       2. "Ingresar otro código"  → va a LoginActivity con sesión limpia
 *       3. "Salir de la app"       → cierra con finishAffinity()
 *
 * El foco inicial va al primer botón para que el usuario con mando/control
 * remoto pueda operar la pantalla sin tener que tocar la pantalla táctil.
 */
class ExpiredActivity : FragmentActivity() {

    private val viewModel: AuthViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_expired)

        val tvCliente = findViewById<TextView>(R.id.tv_expired_cliente)
        val tvPlan = findViewById<TextView>(R.id.tv_expired_plan)
        val tvDate = findViewById<TextView>(R.id.tv_expired_date)
        val tvMessage = findViewById<TextView>(R.id.tv_expired_message)
        val btnLogin = findViewById<TextView>(R.id.btn_expired_login)
        val btnExit = findViewById<TextView>(R.id.btn_expired_exit)
        val btnVerify = findViewById<TextView>(R.id.btn_expired_contact) // "Ya renové, verificar"
        val pbLoading = findViewById<android.widget.ProgressBar>(R.id.pb_expired_loading)
        val tvStatus = findViewById<TextView>(R.id.tv_expired_status)

        // ── Poblar datos del cliente ──
        actualizarInfo(tvCliente, tvPlan, tvDate, tvMessage)

        // ── Observar estado del ViewModel (cuando re-validamos) ──
        viewModel.loginState.observe(this) { estado ->
            when (estado) {
                is LoginResult.Loading -> {
                    pbLoading.visibility = View.VISIBLE
                    tvStatus.visibility = View.VISIBLE
                    // Disabled while a check is running so repeated presses can't start more
                    // logins. Expired and Error turn it back on.
                    btnVerify.isEnabled = false
                }
                is LoginResult.Success -> {
                    pbLoading.visibility = View.GONE
                    tvStatus.visibility = View.GONE
                    Toast.makeText(this, "¡Servicio renovado con éxito!", Toast.LENGTH_SHORT).show()
                    // This screen is finished so Back from MainActivity doesn't return to it.
                    startActivity(Intent(this, MainActivity::class.java))
                    finish()
                }
                is LoginResult.Expired -> {
                    pbLoading.visibility = View.GONE
                    tvStatus.visibility = View.GONE
                    btnVerify.isEnabled = true
                    // Refrescar datos en pantalla (puede haberse actualizado el plan)
                    actualizarInfo(tvCliente, tvPlan, tvDate, tvMessage)
                    Toast.makeText(this, "El servicio continúa vencido", Toast.LENGTH_LONG).show()
                }
                is LoginResult.Error -> {
                    pbLoading.visibility = View.GONE
                    tvStatus.visibility = View.GONE
                    btnVerify.isEnabled = true
                    Toast.makeText(this, estado.message, Toast.LENGTH_LONG).show()
                }
            }
        }

        // ── Botón back: cerrar app ──
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back closes the whole task instead of returning to an earlier screen.
                finishAffinity()
            }
        })

        // ── Botón "Ingresar otro código": limpia sesión y va a login ──
        btnLogin.setOnClickListener {
            // The session is cleared before LoginActivity starts, so that screen sees no stored
            // code.
            DeviceIdManager.cerrarSesionCompleta(this)
            val intent = Intent(this, LoginActivity::class.java).apply {
                // CLEAR_TASK with NEW_TASK leaves LoginActivity as the only activity in the task.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            }
            startActivity(intent)
            finish()
        }

        // ── Botón "Ya renové, verificar": vuelve a consultar con el código guardado ──
        btnVerify.setOnClickListener {
            val codigo = DeviceIdManager.obtenerCodigo(this)
            if (codigo.isNullOrBlank()) {
                // Sin código guardado, mandar a LoginActivity
                DeviceIdManager.cerrarSesionCompleta(this)
                startActivity(Intent(this, LoginActivity::class.java))
                finish()
            } else {
                // The result arrives through loginState, observed above.
                viewModel.login(codigo)
            }
        }

        // ── Botón "Salir": cierra todas las activities ──
        btnExit.setOnClickListener {
            finishAffinity()
        }

        // Foco inicial: el botón "Ingresar otro código" para que el mando
        // del TV tenga algo enfocado desde el arranque.
        btnLogin.requestFocus()
    }

    private fun actualizarInfo(tvCliente: TextView, tvPlan: TextView, tvDate: TextView, tvMessage: TextView) {
        // Missing stored values fall back to placeholders instead of empty labels.
        val nombre = DeviceIdManager.obtenerNombreCliente(this) ?: "Cliente"
        val plan = DeviceIdManager.obtenerPlan(this) ?: "—"
        val vencimiento = DeviceIdManager.obtenerVencimiento(this)
        tvCliente.text = getString(R.string.expired_cliente, nombre)
        tvPlan.text = getString(R.string.expired_plan, plan)
        tvDate.text = getString(R.string.expired_vencio, formatearFecha(vencimiento))
        tvMessage.text = getString(R.string.expired_message)
    }

    /**
     * Null or blank input gives "—". If no pattern parses, the raw text is shown unchanged.
     */
    private fun formatearFecha(fecha: String?): String {
        if (fecha.isNullOrBlank()) return "—"
        // The full pattern must come first. SimpleDateFormat.parse(String) only needs a matching
        // prefix, so "yyyy-MM-dd" would also accept a value with a time and drop the hours.
        val patrones = listOf(
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd"
        )
        for (p in patrones) {
            try {
                val sdf = SimpleDateFormat(p, Locale.getDefault())
                // A ParseException from a non-matching pattern is caught below, and the next
                // pattern is tried.
                val date = sdf.parse(fecha) ?: continue
                // Only input that carried a time keeps a time in the output.
                return if (p.contains("HH")) {
                    SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(date)
                } else {
                    SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(date)
                }
            } catch (_: Exception) {
                continue
            }
        }
        return fecha
    }
}
