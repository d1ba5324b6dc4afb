/*
 * Decides at launch which screen to open after a short splash: the expired-service screen, the
 * login screen or the main screen. After a 1.5 second delay it first checks local expiry. When a
 * code is stored, it asks the server to re-authenticate with that code off the main thread and
 * maps the reply to one of three statuses. Server replies update the stored session through
 * DeviceIdManager before navigation, and every path ends by starting one activity and finishing
 * this one.
 */
package com.mivero.retrox

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SplashActivity : FragmentActivity() {

    /**
     * Outcome of the server revalidation; ERROR covers exceptions, missing bodies, unrecognised
     * statuses and success replies without a token, and hands the decision back to local data.
     */
    private enum class ServerStatus { OK, EXPIRED, ERROR }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // Tied to the activity lifecycle, so the delayed check is cancelled if the activity is
        // destroyed before it runs.
        lifecycleScope.launch {
            delay(1500)
            verificarYContinuar()
        }
    }

    private suspend fun verificarYContinuar() {
        // Verificación local primero
        if (DeviceIdManager.estaServicioVencido(this)) {
            irA(ExpiredActivity::class.java)
            return
        }

        val token = DeviceIdManager.obtenerToken(this)
        val codigo = DeviceIdManager.obtenerCodigo(this)

        // With neither a token nor a code there is nothing to revalidate, so the user must log in.
        if (token == null && codigo.isNullOrBlank()) {
            irA(LoginActivity::class.java)
            return
        }

        // Revalidación contra el servidor si tenemos el código guardado
        if (!codigo.isNullOrBlank()) {
            // The network call runs on the IO dispatcher, and navigation afterwards resumes on the
            // main thread.
            val status = withContext(Dispatchers.IO) {
                revalidarCodigoEnServidor(this@SplashActivity, codigo)
            }
            when (status) {
                ServerStatus.EXPIRED -> irA(ExpiredActivity::class.java)
                ServerStatus.OK      -> irA(MainActivity::class.java)
                ServerStatus.ERROR   -> {
                    // On ERROR the stored session decides: a token with an unexpired service opens
                    // the main screen, an expired service opens the expired screen, and anything
                    // else asks for login.
                    if (token != null && !DeviceIdManager.estaServicioVencido(this)) {
                        irA(MainActivity::class.java)
                    } else if (DeviceIdManager.estaServicioVencido(this)) {
                        irA(ExpiredActivity::class.java)
                    } else {
                        // Sin token válido: pedir login
                        irA(LoginActivity::class.java)
                    }
                }
            }
        } else {
            // Sin código guardado: usar verificación local del token
            if (token != null) irA(MainActivity::class.java) else irA(LoginActivity::class.java)
        }
    }

    /**
     * Sends the stored code with this device's id and model and turns the reply into a status, so
     * any thrown exception becomes ERROR.
     */
    private suspend fun revalidarCodigoEnServidor(ctx: Context, codigo: String): ServerStatus {
        return try {
            val api = ApiClient.getRetroxService(ctx)
            val response = api.authenticate(
                AuthRequest(
                    codigo = codigo,
                    dispositivoId = DeviceIdManager.obtenerDeviceId(ctx),
                    modeloDispositivo = DeviceIdManager.obtenerModeloDispositivo()
                )
            )
            if (response.isSuccessful) {
                val res = response.body() ?: return ServerStatus.ERROR
                // Servidor indica vencimiento explícito
                if (res.status == "expired" || res.expired == true) {
                    // An expiry reply overwrites the session with the token "expired", a lifetime
                    // of 60 and an inactive flag, keeping the server's code or else the stored
                    // one.
                    DeviceIdManager.guardarSesion(
                        ctx, "expired", res.cliente, 60, res.plan,
                        res.fechaVencimiento, res.codigo ?: codigo, false
                    )
                    return ServerStatus.EXPIRED
                }
                // Éxito: renovar token y datos del cliente
                if (res.status == "success" && !res.token.isNullOrBlank()) {
                    // Verificar fecha de vencimiento devuelta por el servidor
                    val fechaVenc = res.fechaVencimiento
                    if (!fechaVenc.isNullOrBlank()) {
                        // The server's timezone wins; otherwise a plan billed in ARS is judged in
                        // Buenos Aires time, and any other plan passes null to esFechaPasada.
                        val tz = res.timezone ?: if ("ARS".equals(res.planMoneda, true))
                            "America/Argentina/Buenos_Aires" else null
                        // A success reply can still carry a past expiry date, which is saved and
                        // treated like an explicit expiry.
                        if (DeviceIdManager.esFechaPasada(fechaVenc, tz)) {
                            DeviceIdManager.guardarSesion(
                                ctx, "expired", res.cliente, 60, res.plan,
                                fechaVenc, res.codigo ?: codigo, false
                            )
                            return ServerStatus.EXPIRED
                        }
                    }
                    // A missing expiresIn defaults to 3600 and a missing activo to true.
                    DeviceIdManager.guardarSesion(
                        ctx, res.token, res.cliente,
                        res.expiresIn ?: 3600, res.plan, res.fechaVencimiento,
                        res.codigo ?: codigo, res.activo ?: true
                    )
                    return ServerStatus.OK
                }
                // A successful HTTP reply whose status is neither expired nor success with a token
                // counts as ERROR.
                ServerStatus.ERROR
            } else {
                // Servidor respondió pero con error HTTP
                val body = try { response.errorBody()?.string() } catch (_: Exception) { null }
                // Any non-2xx reply whose error text contains expired or vencido counts as expiry
                // without parsing it; a failed read of the body gives null and therefore ERROR.
                if (body?.contains("expired") == true || body?.contains("vencido") == true) {
                    ServerStatus.EXPIRED
                } else {
                    ServerStatus.ERROR
                }
            }
        } catch (_: Exception) {
            ServerStatus.ERROR
        }
    }

    private fun irA(activity: Class<*>) {
        // Finishing removes the splash from the back stack, so Back does not return here.
        startActivity(Intent(this, activity))
        finish()
    }
}
