/*
 * Wraps the Retrox HTTP API in suspend functions that run on the IO dispatcher and return a Kotlin
 * Result instead of throwing. Login sends the entered code with the device id and model, then
 * stores the session through DeviceIdManager. The channel, device and EPG calls read that stored
 * token back, so they depend on a prior login. Failures are reported as exception messages, and
 * "EXPIRED", "DEVICE_LIMIT:max:inUse" and "Sesión expirada" act as markers callers can match on. A
 * stored token equal to "expired" marks a lapsed service and never counts as logged in.
 */
package com.mivero.retrox

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Repositorio central de Retrox App Android
 * Gestiona autenticación, canales y sesión del usuario
 */
class RetroxRepository(private val context: Context) {

    /**
     * Built once per repository instance, so every call below shares the same service object.
     */
    private val api: RetroxApi = ApiClient.getRetroxService(context)

    // ─── Autenticación ────────────────────────────────────────────────────────

    suspend fun login(code: String): Result<AuthResponse> = withContext(Dispatchers.IO) {
        try {
            val deviceId = DeviceIdManager.obtenerDeviceId(context)
            val deviceModel = DeviceIdManager.obtenerModeloDispositivo()

            val response = api.authenticate(
                AuthRequest(
                    codigo = code,
                    dispositivoId = deviceId,
                    modeloDispositivo = deviceModel
                )
            )

            if (response.isSuccessful) {
                val authResponse = response.body()

                if (authResponse == null) {
                    // An HTTP success with no parsed body still counts as a failure, with a fixed
                    // message.
                    return@withContext Result.failure(Exception("Respuesta vacía del servidor"))
                }

                // Caso: servidor devuelve expired:true en body (aún 200)
                if (authResponse.status == "expired" || authResponse.expired == true) {
                    // Stores the sentinel token "expired" with activo false and a 60-second
                    // lifetime, so isUserLoggedIn returns false and getChannels stops before any
                    // request, while plan, due date and device limits are still saved locally.
                    DeviceIdManager.guardarSesion(
                        context,
                        token = "expired",
                        cliente = authResponse.cliente,
                        expiresIn = 60,
                        plan = authResponse.plan,
                        fechaVencimiento = authResponse.fechaVencimiento,
                        codigo = authResponse.codigo,
                        activo = false,
                        maxDispositivos = authResponse.maxDispositivos,
                        dispositivosExtra = authResponse.dispositivosExtra,
                        planMoneda = authResponse.planMoneda,
                        timezone = authResponse.timezone
                    )
                    return@withContext Result.failure(Exception("EXPIRED"))
                }

                // Both a "success" status and a non-blank token are required; success with a
                // missing or blank token falls to the else branch and becomes a failure.
                if (authResponse.status == "success" && !authResponse.token.isNullOrBlank()) {
                    // Doble validación local: fecha_vencimiento en el pasado
                    val fechaVenc = authResponse.fechaVencimiento
                    if (!fechaVenc.isNullOrBlank()) {
                        // Uses the server timezone first, then Buenos Aires when planMoneda equals
                        // "ARS" ignoring case, otherwise null; this derived value is used only for
                        // the check and is not what gets stored.
                        val tz = authResponse.timezone
                            ?: if (authResponse.planMoneda.equals("ARS", true)) "America/Argentina/Buenos_Aires" else null
                        // Runs even though the server reported success, so a past due date still
                        // ends in EXPIRED instead of a usable session.
                        if (DeviceIdManager.esFechaPasada(fechaVenc, tz)) {
                            // Stores the same expired record as the branch above, using the
                            // server's timezone field rather than the fallback computed here.
                            DeviceIdManager.guardarSesion(
                                context,
                                token = "expired",
                                cliente = authResponse.cliente,
                                expiresIn = 60,
                                plan = authResponse.plan,
                                fechaVencimiento = authResponse.fechaVencimiento,
                                codigo = authResponse.codigo,
                                activo = false,
                                maxDispositivos = authResponse.maxDispositivos,
                                dispositivosExtra = authResponse.dispositivosExtra,
                                planMoneda = authResponse.planMoneda,
                                timezone = authResponse.timezone
                            )
                            return@withContext Result.failure(Exception("EXPIRED"))
                        }
                    }

                    // The token is non-null here because of the isNullOrBlank check above.
                    // Defaults fill gaps: expiresIn becomes 3600, codigo becomes the code the user
                    // typed, and activo becomes true.
                    DeviceIdManager.guardarSesion(
                        context,
                        token = authResponse.token!!,
                        cliente = authResponse.cliente,
                        expiresIn = authResponse.expiresIn ?: 3600,
                        plan = authResponse.plan,
                        fechaVencimiento = authResponse.fechaVencimiento,
                        codigo = authResponse.codigo ?: code,
                        activo = authResponse.activo ?: true,
                        maxDispositivos = authResponse.maxDispositivos,
                        dispositivosExtra = authResponse.dispositivosExtra,
                        planMoneda = authResponse.planMoneda,
                        timezone = authResponse.timezone
                    )

                    Result.success(authResponse)
                } else {
                    // Reached for any other status, or for "success" without a token; the server
                    // message is used when present.
                    Result.failure(Exception(authResponse.message ?: "Código inválido"))
                }
            } else {
                // Ver si el error lleva device_limit en el body
                val errorBody = try { response.errorBody()?.string() } catch (_: Exception) { null }
                // The error body is read only once, into a string, and every check below uses that
                // string.
                if (!errorBody.isNullOrBlank()) {
                    try {
                        val json = JSONObject(errorBody)
                        // A limit is detected either by the JSON flag or by the Spanish phrase
                        // anywhere in the raw body text.
                        if (json.optBoolean("device_limit", false) ||
                            errorBody.contains("Límite de dispositivos")) {
                            // Missing counts default to a maximum of 1 and an in-use count equal
                            // to that maximum; for example
                            // {"device_limit":true,"max_dispositivos":3} yields
                            // "DEVICE_LIMIT:3:3".
                            val maxDisp = json.optInt("max_dispositivos", 1)
                            val enUso   = json.optInt("dispositivos_en_uso", maxDisp)
                            return@withContext Result.failure(
                                Exception("DEVICE_LIMIT:$maxDisp:$enUso")
                            )
                        }
                        // A plain substring test on the raw body, so the word anywhere, including
                        // inside a message, maps to EXPIRED.
                        if (errorBody.contains("expired") || errorBody.contains("vencido")) {
                            return@withContext Result.failure(Exception("EXPIRED"))
                        }
                        // Otro error con body JSON
                        return@withContext Result.failure(
                            Exception(json.optString("message", "Error de autenticación (${response.code()})"))
                        )
                    } catch (_: Exception) {
                        // Reached when the body is not valid JSON; the same word test still
                        // applies, and otherwise control falls through to the generic HTTP code
                        // message.
                        if (errorBody.contains("expired") || errorBody.contains("vencido")) {
                            return@withContext Result.failure(Exception("EXPIRED"))
                        }
                    }
                }
                Result.failure(Exception("Error de autenticación (${response.code()})"))
            }
        } catch (e: Exception) {
            // Los errores especiales se devuelven tal cual
            val msg = e.message ?: ""
            // Only exceptions thrown inside the try reach this point, such as network or parsing
            // errors. Marker messages keep the original exception; any other message is rewrapped
            // in a new Exception, and a null message becomes "Error de red".
            if (msg == "EXPIRED" || msg.startsWith("DEVICE_LIMIT")) {
                Result.failure(e)
            } else {
                Result.failure(Exception(e.message ?: "Error de red"))
            }
        }
    }

    // ─── Canales ──────────────────────────────────────────────────────────────

    suspend fun getChannels(): Result<List<RetroChannel>> = withContext(Dispatchers.IO) {
        try {
            // Verificar si el servicio está vencido localmente antes de llamar
            if (DeviceIdManager.estaServicioVencido(context)) {
                return@withContext Result.failure(Exception("EXPIRED"))
            }

            // A missing token means there is no stored session at all, which is reported
            // differently from an expired service.
            val token = DeviceIdManager.obtenerToken(context)
                ?: return@withContext Result.failure(Exception("Sesión expirada"))

            // Si el token es "expired", no hacer la petición
            if (token == "expired") {
                return@withContext Result.failure(Exception("EXPIRED"))
            }

            val response = api.getChannels(TokenRequest(token))

            if (response.isSuccessful) {
                val body = response.body()

                // Caso: la API respondió 200 pero con expired:true
                if (body?.expired == true || body?.status == "expired") {
                    return@withContext Result.failure(Exception("EXPIRED"))
                }

                // Non-null is implied by the status comparison, so body.canales is read without a
                // null check.
                if (body?.status == "success") {
                    Result.success(body.canales)
                } else {
                    Result.failure(Exception(body?.message ?: "Error al obtener canales"))
                }
            } else {
                when (response.code()) {
                    // Only a 401 clears the local session; a 403 maps to EXPIRED and leaves stored
                    // data untouched.
                    401 -> {
                        // Token inválido — cerrar sesión local
                        DeviceIdManager.cerrarSesionLocal(context)
                        Result.failure(Exception("Sesión expirada"))
                    }
                    403 -> {
                        // Servicio vencido
                        Result.failure(Exception("EXPIRED"))
                    }
                    else -> Result.failure(Exception("Error del servidor: ${response.code()}"))
                }
            }
        } catch (e: Exception) {
            // Unlike login, exceptions are returned as they are, keeping their type and message.
            Result.failure(e)
        }
    }

    // ─── Dispositivos ────────────────────────────────────────────────────────

    suspend fun getDevices(): Result<DevicesResponse> = withContext(Dispatchers.IO) {
        try {
            // Unlike getChannels, there is no local expiry or sentinel check; whatever token is
            // stored is sent.
            val token = DeviceIdManager.obtenerToken(context)
                ?: return@withContext Result.failure(Exception("Sesión expirada"))

            val response = api.getDevices(TokenRequest(token))
            if (response.isSuccessful) {
                val body = response.body()
                // Detectar servicio vencido en respuesta
                if (body?.status == "expired" || body?.expired == true) {
                    return@withContext Result.failure(Exception("EXPIRED"))
                }
                if (body?.status == "success") {
                    // Actualizar límites locales con los datos más frescos
                    if (body.maxDispositivos != null || body.dispositivosExtra != null) {
                        DeviceIdManager.actualizarLimitesDispositivos(context, body.maxDispositivos, body.dispositivosExtra)
                    }
                    Result.success(body)
                } else {
                    Result.failure(Exception(body?.message ?: "Error al listar dispositivos"))
                }
            } else {
                // Unlike getChannels, a 401 here reports the session as expired without clearing
                // local data.
                if (response.code() == 401) {
                    Result.failure(Exception("Sesión expirada"))
                } else {
                    Result.failure(Exception("Error del servidor: ${response.code()}"))
                }
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // ─── EPG ──────────────────────────────────────────────────────────────────

    suspend fun getEpg(canalId: Int?, canalNombre: String? = null): Result<EpgResponse> =
        withContext(Dispatchers.IO) {
            try {
                // The token may be null and is sent as is; the request carries the channel id, the
                // name, or both.
                val token = DeviceIdManager.obtenerToken(context)
                val response = api.getEpg(
                    EpgRequest(
                        canalId = canalId,
                        canal = canalNombre,
                        token = token
                    )
                )
                if (response.isSuccessful && response.body()?.status == "success") {
                    // A "success" status in the test above guarantees a parsed body at this point.
                    Result.success(response.body()!!)
                } else {
                    // An unsuccessful HTTP response has no parsed body, so it always yields "Sin
                    // EPG".
                    Result.failure(Exception(response.body()?.message ?: "Sin EPG"))
                }
            } catch (e: Exception) {
                Result.failure(e)
            }
        }

    // ─── Sesión ───────────────────────────────────────────────────────────────

    fun isUserLoggedIn(): Boolean {
        val token = DeviceIdManager.obtenerToken(context)
        // All three must hold: a stored token, a token that is not the "expired" sentinel, and no
        // local expiry.
        return token != null && token != "expired" && !DeviceIdManager.estaServicioVencido(context)
    }

    /**
     * Cierra sesión en el servidor y luego limpia la sesión local.
     */
    suspend fun logoutServer(): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val token = DeviceIdManager.obtenerToken(context)
            val deviceId = DeviceIdManager.obtenerDeviceId(context)
            // The server is told only when a token exists, and its response is ignored.
            if (!token.isNullOrBlank()) {
                try {
                    api.logout(LogoutRequest(token = token, deviceId = deviceId))
                } catch (_: Exception) {
                    // Si el servidor falla, igual cerramos local
                }
            }
            // Local data is cleared whether or not the server call worked, and the outer catch
            // clears it too, so this always returns success.
            DeviceIdManager.cerrarSesionCompleta(context)
            Result.success(Unit)
        } catch (_: Exception) {
            DeviceIdManager.cerrarSesionCompleta(context)
            Result.success(Unit)
        }
    }

    /** Cierre de sesión local solamente. */
    fun logout() {
        // No server call is made, so the server may still count this device as in use.
        DeviceIdManager.cerrarSesionLocal(context)
    }
}
