/*
 * Stores a per-install device identifier and the client's session data (auth token, plan, expiry
 * date, device limits, currency, timezone) in encrypted shared preferences, and answers whether
 * the token or the service has expired. Every read and write goes through prefs(), which builds
 * the encrypted store once and caches it, so callers only pass a Context. guardarSesion writes the
 * session and precomputes the service expiry in milliseconds. estaServicioVencido reads that
 * cached value first and falls back to parsing the stored date string with parseFechaToMillis.
 */
package com.mivero.retrox

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

object DeviceIdManager {

    private const val PREFS_NAME = "retrox_secure_prefs"
    private const val KEY_DEVICE_ID = "device_id"
    private const val KEY_AUTH_TOKEN = "auth_token"
    private const val KEY_CLIENTE_NOMBRE = "cliente_nombre"
    private const val KEY_TOKEN_EXPIRY = "token_expiry"
    private const val KEY_PLAN = "cliente_plan"
    private const val KEY_VENCIMIENTO = "cliente_vencimiento"
    private const val KEY_VENCIMIENTO_MILLIS = "cliente_vencimiento_millis"
    private const val KEY_CODIGO = "cliente_codigo"
    private const val KEY_ACTIVO = "cliente_activo"
    private const val KEY_MAX_DISP = "max_dispositivos"
    private const val KEY_EXTRA_DISP = "dispositivos_extra"
    private const val KEY_PLAN_MONEDA = "plan_moneda"
    private const val KEY_TIMEZONE = "cliente_timezone"

    /**
     * Set on the first prefs() call and reused afterwards, so the master key and encrypted file
     * are opened once per process.
     */
    private var cachedPrefs: SharedPreferences? = null

    /**
     * Uses the application context so the cached store keeps no reference to an activity;
     * preference keys are encrypted with AES-256-SIV and values with AES-256-GCM.
     */
    private fun prefs(context: Context): SharedPreferences {
        if (cachedPrefs != null) return cachedPrefs!!
        
        val masterKey = MasterKey.Builder(context.applicationContext)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
            
        cachedPrefs = EncryptedSharedPreferences.create(
            context.applicationContext,
            PREFS_NAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
        return cachedPrefs!!
    }

    // Genera o recupera un device_id único e invariable para este dispositivo
    fun obtenerDeviceId(context: Context): String {
        val sp = prefs(context)
        // Returns the stored id when present, so only the first call on a fresh install, or after
        // app data is cleared, creates a new UUID.
        sp.getString(KEY_DEVICE_ID, null)?.let { return it }

        val nuevoId = UUID.randomUUID().toString()
        sp.edit().putString(KEY_DEVICE_ID, nuevoId).apply()
        return nuevoId
    }

    /**
     * Builds a display name from brand (or manufacturer) plus model, e.g. brand "samsung" and
     * model "SM-T500" give "Samsung SM-T500"; when every field is blank the result is "Android
     * TV".
     */
    fun obtenerModeloDispositivo(): String {
        val marcaRaw = Build.BRAND?.trim().orEmpty()
        val fabricanteRaw = Build.MANUFACTURER?.trim().orEmpty()
        val modelo = Build.MODEL?.trim().orEmpty()
        val producto = Build.PRODUCT?.trim().orEmpty()

        val marca = when {
            marcaRaw.isNotBlank() -> marcaRaw.replaceFirstChar { c -> c.uppercase() }
            fabricanteRaw.isNotBlank() -> fabricanteRaw.replaceFirstChar { c -> c.uppercase() }
            else -> ""
        }

        val modeloMostrado = when {
            // A model that only repeats the brand, e.g. brand "Xiaomi" and model "xiaomi", is
            // replaced by the product name when one exists.
            modelo.isNotBlank() && !modelo.equals(marca, ignoreCase = true) -> modelo
            producto.isNotBlank() -> producto
            else -> modelo
        }

        return listOf(marca, modeloMostrado)
            .filter { it.isNotBlank() }
            .joinToString(" ")
            .ifBlank { "Android TV" }
    }

    fun guardarSesion(
        context: Context,
        token: String,
        cliente: String?,
        expiresIn: Int,  // segundos
        plan: String? = null,
        fechaVencimiento: String? = null,
        codigo: String? = null,
        activo: Boolean? = true,
        maxDispositivos: Int? = null,
        dispositivosExtra: Int? = null,
        planMoneda: String? = null,
        timezone: String? = null
    ) {
        // expiresIn is in seconds; multiplying by 1000L widens to Long first, so 3600 becomes now
        // plus 3,600,000 ms without Int overflow.
        val expiryTime = System.currentTimeMillis() + (expiresIn * 1000L)
        prefs(context).edit()
            .putString(KEY_AUTH_TOKEN, token)
            .putLong(KEY_TOKEN_EXPIRY, expiryTime)
            .putBoolean(KEY_ACTIVO, activo ?: true)
            .apply {
                if (!cliente.isNullOrBlank()) putString(KEY_CLIENTE_NOMBRE, cliente)
                if (!plan.isNullOrBlank()) putString(KEY_PLAN, plan)
                if (!fechaVencimiento.isNullOrBlank()) {
                    // Without an explicit timezone, an ARS plan implies Buenos Aires; a date that
                    // cannot be parsed stores 0 ms, which makes estaServicioVencido fall back to
                    // parsing the string again.
                    val tz = timezone ?: if (planMoneda.equals("ARS", ignoreCase = true)) "America/Argentina/Buenos_Aires" else null
                    val millis = parseFechaToMillis(fechaVencimiento, tz) ?: 0L
                    putString(KEY_VENCIMIENTO, fechaVencimiento.trim())
                    putLong(KEY_VENCIMIENTO_MILLIS, millis)
                }
                if (!codigo.isNullOrBlank()) putString(KEY_CODIGO, codigo)
                if (maxDispositivos != null) putInt(KEY_MAX_DISP, maxDispositivos)
                if (dispositivosExtra != null) putInt(KEY_EXTRA_DISP, dispositivosExtra)
                if (!planMoneda.isNullOrBlank()) putString(KEY_PLAN_MONEDA, planMoneda)
                if (!timezone.isNullOrBlank()) putString(KEY_TIMEZONE, timezone)
            }
            .apply()
    }

    /**
     * Falls back to "USD" when no currency was ever saved.
     */
    fun obtenerPlanMoneda(context: Context): String {
        return prefs(context).getString(KEY_PLAN_MONEDA, "USD") ?: "USD"
    }

    /**
     * Resolution order is the saved zone, then Buenos Aires for an ARS plan, then the device
     * default.
     */
    fun obtenerTimezoneCliente(context: Context): String {
        val sp = prefs(context)
        val saved = sp.getString(KEY_TIMEZONE, null)
        if (!saved.isNullOrBlank()) return saved
        val moneda = obtenerPlanMoneda(context)
        return if (moneda.equals("ARS", ignoreCase = true)) {
            "America/Argentina/Buenos_Aires"
        } else {
            TimeZone.getDefault().id
        }
    }

    fun obtenerToken(context: Context): String? {
        val sp = prefs(context)
        val token = sp.getString(KEY_AUTH_TOKEN, null)
        val expiry = sp.getLong(KEY_TOKEN_EXPIRY, 0L)

        if (token == null) return null
        // A token past its expiry is dropped, except the literal "expired", which is returned as
        // is; an expiry of 0 means none was stored, so no time check applies.
        if (token != "expired" && expiry > 0 && System.currentTimeMillis() > expiry) return null
        return token
    }

    fun obtenerNombreCliente(context: Context): String? =
        prefs(context).getString(KEY_CLIENTE_NOMBRE, null)

    fun obtenerPlan(context: Context): String? =
        prefs(context).getString(KEY_PLAN, null)

    fun obtenerVencimiento(context: Context): String? =
        prefs(context).getString(KEY_VENCIMIENTO, null)

    fun obtenerCodigo(context: Context): String? =
        prefs(context).getString(KEY_CODIGO, null)

    fun obtenerActivo(context: Context): Boolean =
        prefs(context).getBoolean(KEY_ACTIVO, true)

    /**
     * Defaults to one device and no extras when nothing was saved.
     */
    fun obtenerMaxDispositivos(context: Context): Int =
        prefs(context).getInt(KEY_MAX_DISP, 1)

    fun obtenerDispositivosExtra(context: Context): Int =
        prefs(context).getInt(KEY_EXTRA_DISP, 0)

    /**
     * A null argument keeps the stored value for that limit.
     */
    fun actualizarLimitesDispositivos(context: Context, maxDispositivos: Int?, dispositivosExtra: Int?) {
        prefs(context).edit().apply {
            if (maxDispositivos != null) putInt(KEY_MAX_DISP, maxDispositivos)
            if (dispositivosExtra != null) putInt(KEY_EXTRA_DISP, dispositivosExtra)
            apply()
        }
    }

    /**
     * Checks in order the cached expiry millis, the stored date string, and finally the activo
     * flag.
     */
    fun estaServicioVencido(context: Context): Boolean {
        val sp = prefs(context)
        val vencimientoMillis = sp.getLong(KEY_VENCIMIENTO_MILLIS, 0L)
        
        // Si tenemos el timestamp guardado, usarlo
        if (vencimientoMillis > 0) {
            return System.currentTimeMillis() >= vencimientoMillis
        }
        
        val vencStr = sp.getString(KEY_VENCIMIENTO, null)
        if (!vencStr.isNullOrBlank()) {
            // Intentar parsear y cachear
            val millis = parseFechaToMillis(vencStr, obtenerTimezoneCliente(context))
            // Caching the parsed millis means later calls take the fast path above without
            // parsing.
            if (millis != null) {
                // Cachear para futuras llamadas
                sp.edit().putLong(KEY_VENCIMIENTO_MILLIS, millis).apply()
                return System.currentTimeMillis() >= millis
            }
            // Reached only when parsing with the client zone failed; this call starts with the
            // device zone and returns false if parsing fails again.
            return esFechaPasada(vencStr, null)
        }
        // Sin fecha definida: considerar vencido si activo=false y hay un cliente guardado
        if (!sp.getBoolean(KEY_ACTIVO, true)) {
            val nombre = sp.getString(KEY_CLIENTE_NOMBRE, null)
            if (!nombre.isNullOrBlank()) return true
        }
        return false
    }

    /**
     * Tries each pattern, longest first, in each zone: the given one, device default, Buenos
     * Aires, then UTC, skipping repeated ids; the first successful parse wins, so the result is
     * read in the earliest zone listed.
     */
    fun parseFechaToMillis(fecha: String?, timezoneId: String? = null): Long? {
        if (fecha.isNullOrBlank()) return null
        // Replacing 'T' lets ISO-style date-time strings match the space-separated patterns.
        val limpio = fecha.trim().replace('T', ' ')
        val patrones = listOf(
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd HH:mm",
            "yyyy-MM-dd"
        )

        val zonas = mutableListOf<TimeZone>()
        if (!timezoneId.isNullOrBlank()) zonas.add(TimeZone.getTimeZone(timezoneId))
        zonas.add(TimeZone.getDefault())
        zonas.add(TimeZone.getTimeZone("America/Argentina/Buenos_Aires"))
        zonas.add(TimeZone.getTimeZone("UTC"))

        val zonasUnicas = zonas.distinctBy { it.id }

        for (zona in zonasUnicas) {
            for (patron in patrones) {
                try {
                    val sdf = SimpleDateFormat(patron, Locale.US)
                    sdf.timeZone = zona
                    // Non-lenient parsing rejects out-of-range fields such as month 13 instead of
                    // rolling them into the next year.
                    sdf.isLenient = false
                    // A failed parse throws and is caught below, moving on to the next pattern.
                    val parsed = sdf.parse(limpio) ?: continue
                    return parsed.time
                } catch (e: Exception) {
                }
            }
        }
        return null
    }

    fun parseFechaToMillis(context: Context, fecha: String?): Long? {
        val tz = obtenerTimezoneCliente(context)
        return parseFechaToMillis(fecha, tz)
    }

    // Compara una fecha string con el momento actual
    // Formatos esperados: "YYYY-MM-DD", "YYYY-MM-DD HH:MM" o "YYYY-MM-DD HH:MM:SS"
    fun esFechaPasada(fecha: String, timezoneId: String? = null): Boolean {
        // An unparseable date counts as not past.
        val vencMillis = parseFechaToMillis(fecha, timezoneId)
        if (vencMillis != null) {
            return System.currentTimeMillis() >= vencMillis
        }
        return false
    }

    fun esFechaPasada(context: Context, fecha: String): Boolean {
        val tz = obtenerTimezoneCliente(context)
        return esFechaPasada(fecha, tz)
    }

    /**
     * Removes only the token and its expiry, keeping device id and client data for the next login.
     */
    fun cerrarSesionLocal(context: Context) {
        prefs(context).edit()
            .remove(KEY_AUTH_TOKEN)
            .remove(KEY_TOKEN_EXPIRY)
            .apply()
    }

    /**
     * Removes every session key but keeps device_id, so the device keeps the same identifier after
     * a full logout.
     */
    fun cerrarSesionCompleta(context: Context) {
        prefs(context).edit()
            .remove(KEY_AUTH_TOKEN)
            .remove(KEY_CLIENTE_NOMBRE)
            .remove(KEY_TOKEN_EXPIRY)
            .remove(KEY_PLAN)
            .remove(KEY_VENCIMIENTO)
            .remove(KEY_VENCIMIENTO_MILLIS)
            .remove(KEY_CODIGO)
            .remove(KEY_ACTIVO)
            .remove(KEY_MAX_DISP)
            .remove(KEY_EXTRA_DISP)
            .remove(KEY_PLAN_MONEDA)
            .remove(KEY_TIMEZONE)
            .apply()
    }
}
