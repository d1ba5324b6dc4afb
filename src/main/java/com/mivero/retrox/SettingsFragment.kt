/*
 * Shows the signed-in account, its device slots and the app version on a settings screen, and
 * offers logout and a show/hide toggle for the stored access code. Account fields come from values
 * stored through DeviceIdManager. The device list first shows only this TV, then is replaced by
 * the server's list once RetroxRepository.getDevices returns. onCreateView fills everything once,
 * and onResume refreshes the account and retries the device fetch until one has completed.
 */
package com.mivero.retrox

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Locale

class SettingsFragment : Fragment() {

    /**
     * Set to true once any device fetch completes, whether it succeeds or fails, so onResume stops
     * starting new fetches; until then each resume launches another one.
     */
    private var yaCargoDevices = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_settings, container, false)
        loadAccountInfo(view)
        loadAccountDevices(view)
        loadAppInfo(view)
        setupActions(view)
        return view
    }

    override fun onResume() {
        super.onResume()
        view?.let {
            loadAccountInfo(it)
            if (!yaCargoDevices) loadAccountDevices(it)
        }
    }

    private fun loadAccountInfo(view: View) {
        val tvUsernameHeader = view.findViewById<TextView>(R.id.tv_username)
        val tvInfoUsername = view.findViewById<TextView>(R.id.tv_info_username)
        val tvInfoStatus = view.findViewById<TextView>(R.id.tv_info_status)
        val tvStatusPill = view.findViewById<TextView>(R.id.tv_status_pill)
        val tvPlan = view.findViewById<TextView>(R.id.tv_info_plan_val)
        val tvVencimiento = view.findViewById<TextView>(R.id.tv_info_vencimiento_val)
        val tvEstadoVal = view.findViewById<TextView>(R.id.tv_info_estado_val)
        val tvInfoPassword = view.findViewById<TextView>(R.id.tv_info_password)

        // All values are read fresh on every call, so a resume reflects changes stored while the
        // screen was hidden.
        val token = DeviceIdManager.obtenerToken(requireContext())
        val cliente = DeviceIdManager.obtenerNombreCliente(requireContext())
        val plan = DeviceIdManager.obtenerPlan(requireContext())
        val vencimiento = DeviceIdManager.obtenerVencimiento(requireContext())
        val activo = DeviceIdManager.obtenerActivo(requireContext())
        val maxDisp = DeviceIdManager.obtenerMaxDispositivos(requireContext())
        val extra = DeviceIdManager.obtenerDispositivosExtra(requireContext())

        // With no token, every field gets a placeholder and the status colour and password-row
        // visibility are left as they were.
        if (token == null) {
            tvUsernameHeader?.text = "Sesión no iniciada"
            tvInfoUsername?.text = "No disponible"
            tvInfoPassword?.text = "—"
            tvInfoStatus?.text = "Inactiva"
            tvStatusPill?.text = "●  Sin sesión"
            tvPlan?.text = "Plan: —"
            tvVencimiento?.text = "Vencimiento: —"
            tvEstadoVal?.text = "Estado: —"
            return
        }

        // A null or blank stored name falls back to the generic label for both the header and the
        // info row.
        val nombre = cliente?.takeIf { it.isNotBlank() } ?: "Cliente"
        tvUsernameHeader?.text = "Bienvenido, $nombre"
        tvInfoUsername?.text = nombre
        tvInfoPassword?.text = "••••••"
        view.findViewById<View>(R.id.row_password)?.visibility = View.VISIBLE

        val planTxt = plan?.takeIf { it.isNotBlank() } ?: "Sin plan"
        tvPlan?.text = "Plan: $planTxt · máx. $maxDisp disp. (+$extra extra)"

        tvVencimiento?.text = "Vencimiento: ${formatearFecha(vencimiento)}"
        tvVencimiento?.visibility = View.VISIBLE

        // A missing or blank expiry date never counts as expired, so such an account shows as
        // active if the active flag is set.
        val vencido = !vencimiento.isNullOrBlank() &&
            DeviceIdManager.esFechaPasada(requireContext(), vencimiento)

        // Order matters: an inactive account shows as inactive even when its date has also passed,
        // and only active accounts are checked for expiry. Each branch sets its own text colour.
        when {
            !activo -> {
                tvInfoStatus?.text = "Inactiva"
                tvInfoStatus?.setTextColor(0xFFE74C3C.toInt())
                tvStatusPill?.text = "●  Cuenta inactiva"
                tvEstadoVal?.text = "Estado: Inactivo"
            }
            vencido -> {
                tvInfoStatus?.text = "Vencida"
                tvInfoStatus?.setTextColor(0xFFF39C12.toInt())
                tvStatusPill?.text = "●  Suscripción vencida"
                tvEstadoVal?.text = "Estado: Vencido"
            }
            else -> {
                tvInfoStatus?.text = "Activa"
                tvInfoStatus?.setTextColor(0xFF2ECC71.toInt())
                tvStatusPill?.text = "●  Sesión activa"
                tvEstadoVal?.text = "Estado: Activo"
            }
        }
    }

    private fun loadAccountDevices(view: View) {
        // Without the list view the method does nothing, not even the limit text.
        val tvList = view.findViewById<TextView>(R.id.tv_account_devices) ?: return
        val tvLimit = view.findViewById<TextView>(R.id.tv_devices_limit)
        val localName = DeviceIdManager.obtenerModeloDispositivo()

        val token = DeviceIdManager.obtenerToken(requireContext())
        if (token == null) {
            tvLimit?.text = "Límite: —"
            tvList.text = "Iniciá sesión para ver los dispositivos."
            return
        }

        val maxLocal = DeviceIdManager.obtenerMaxDispositivos(requireContext())
        val extraLocal = DeviceIdManager.obtenerDispositivosExtra(requireContext())
        tvLimit?.text = "Límite: hasta $maxLocal dispositivos (+$extraLocal extra)"

        // Local placeholder shown at once, so the list is never empty while the network call runs.
        tvList.text = "• $localName  ← este TV"

        lifecycleScope.launch {
            val repository = RetroxRepository(requireContext())
            val result = repository.getDevices()
            yaCargoDevices = true

            result.onSuccess { resp ->
                val maxApi = resp.maxDispositivos ?: maxLocal
                // Uses whichever is larger, the server's in-use count or the listed devices, and
                // counts at least one because this TV is in use. For example, no count and an
                // empty list give 1, while a count of 3 with two listed devices gives 3.
                val usados = maxOf(
                    resp.enUso ?: 0,
                    resp.dispositivos.size.coerceAtLeast(1)
                )
                val extraApi = resp.dispositivosExtra ?: extraLocal
                // Missing server values fall back to the locally stored max and extra, and the
                // base falls back to 1.
                val base = resp.dispositivosBase ?: 1

                tvLimit?.text = "En uso: $usados / $maxApi  (base $base + $extraApi extra)"

                val selfId = DeviceIdManager.obtenerDeviceId(requireContext())
                val sb = StringBuilder()
                var incluyeEsteTv = false

                resp.dispositivos.forEach { d ->
                    val esEsteTv = !d.deviceId.isNullOrBlank() && d.deviceId == selfId
                    if (esEsteTv) incluyeEsteTv = true
                    val nombreMostrar = when {
                        esEsteTv -> localName
                        else -> {
                            val modelo = d.deviceModel?.trim()
                            if (!modelo.isNullOrBlank()) {
                                // Generic model names are shown as an unnamed device
                                val esGenerico = listOf("Android TV", "Dispositivo TV", "Dispositivo desconocido")
                                    .any { it.equals(modelo, ignoreCase = true) }
                                // Entries whose model is blank or one of the listed generic names
                                // are all shown under the same label.
                                if (esGenerico) "Otro dispositivo" else modelo
                            } else {
                                "Otro dispositivo"
                            }
                        }
                    }
                    val linea = if (esEsteTv) "• $nombreMostrar  ← este TV" else "• $nombreMostrar"
                    sb.appendLine(linea)
                }

                if (!incluyeEsteTv) {
                    // Put first when the server list does not contain this TV's id, so the TV
                    // always appears in the list.
                    sb.insert(0, "• $localName  ← este TV\n")
                }
                // trim drops the trailing newline that appendLine leaves after the last entry.
                tvList.text = sb.toString().trim()
            }

            result.onFailure {
                yaCargoDevices = true
                // On failure the text falls back to the locally stored limits and just this TV.
                tvLimit?.text = "Límite local: $maxLocal (+$extraLocal extra)"
                tvList.text = "• $localName  ← este TV"
            }
        }
    }

    /**
     * Turns a stored date into day/month/year text, adding hours and minutes only when the matched
     * pattern has a time. Blank input gives a prompt to log in again.
     */
    private fun formatearFecha(fecha: String?): String {
        if (fecha.isNullOrBlank()) return "— (volvé a iniciar sesión)"
        // Replacing T lets ISO-style values with a T separator match the space-separated patterns.
        val raw = fecha.trim().replace('T', ' ')
        val formatos = listOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd")
        // Patterns are tried from most to least detailed. A date-only value throws a parse error
        // on the two time patterns, which is caught, and then matches the third. If no pattern
        // matches, the trimmed raw text is returned unchanged.
        for (fmt in formatos) {
            try {
                // Strict parsing rejects out-of-range fields instead of rolling them into the next
                // month or day.
                val sdf = SimpleDateFormat(fmt, Locale.US).apply { isLenient = false }
                val date = sdf.parse(raw) ?: continue
                val salida = if (fmt.contains("HH")) "dd/MM/yyyy HH:mm" else "dd/MM/yyyy"
                return SimpleDateFormat(salida, Locale.getDefault()).format(date)
            } catch (_: Exception) { }
        }
        return raw
    }

    private fun loadAppInfo(view: View) {
        val tvAppVersion = view.findViewById<TextView>(R.id.tv_app_version)
        // Any failure while reading package info shows a dash instead of a version.
        try {
            val packageInfo = requireContext().packageManager
                .getPackageInfo(requireContext().packageName, 0)
            tvAppVersion?.text = "v${packageInfo.versionName}"
        } catch (_: Exception) {
            tvAppVersion?.text = "—"
        }
    }

    private fun setupActions(view: View) {
        view.findViewById<TextView>(R.id.btn_logout)?.setOnClickListener {
            performLogout()
        }

        val tvToggle = view.findViewById<TextView>(R.id.tv_toggle_password)
        val tvPassword = view.findViewById<TextView>(R.id.tv_info_password)
        // Captured by the listener below, so the shown or hidden state lasts as long as this view
        // and starts hidden.
        var visible = false
        tvToggle?.setOnClickListener {
            val codigo = DeviceIdManager.obtenerCodigo(requireContext())
            // With no stored code the tap does nothing, and neither the label nor the mask
            // changes.
            if (codigo.isNullOrBlank()) return@setOnClickListener
            visible = !visible
            tvPassword?.text = if (visible) codigo else "••••••"
            tvToggle.text = if (visible) "Ocultar" else "Mostrar"
        }
    }

    private fun performLogout() {
        // Tied to the view lifecycle, so the coroutine is cancelled if the view is destroyed
        // before the server call returns.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val repository = RetroxRepository(requireContext())
                repository.logoutServer()
            } catch (_: Exception) {
                // Runs only when the server logout throws. A successful call skips it here.
                DeviceIdManager.cerrarSesionCompleta(requireContext())
            }
            Toast.makeText(
                requireContext(),
                "Sesión cerrada. Este dispositivo ya no usa el código.",
                Toast.LENGTH_LONG
            ).show()

            val intent = Intent(requireContext(), LoginActivity::class.java)
            // Clearing the task keeps the user from going back to this screen from login; finish
            // also closes the current activity.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            requireActivity().finish()
        }
    }
}
