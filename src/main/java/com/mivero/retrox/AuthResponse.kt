package com.mivero.retrox

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Only status is required; every other key may be absent and decodes to null.
 */
@JsonClass(generateAdapter = true)
data class AuthResponse(
    val status: String,
    @Json(name = "expired") val expired: Boolean? = null,
    val token: String? = null,
    val cliente: String? = null,
    @Json(name = "expires_in") val expiresIn: Int? = null,
    val plan: String? = null,
    @Json(name = "fecha_vencimiento") val fechaVencimiento: String? = null,
    val codigo: String? = null,
    val activo: Boolean? = null,
    @Json(name = "max_dispositivos") val maxDispositivos: Int? = null,
    @Json(name = "dispositivos_extra") val dispositivosExtra: Int? = null,
    @Json(name = "plan_moneda") val planMoneda: String? = null,
    val timezone: String? = null,
    val message: String? = null
)
