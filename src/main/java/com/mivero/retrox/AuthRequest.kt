/*
 * Body Moshi writes for an activation request: the code plus this device's id and model.
 */
package com.mivero.retrox

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AuthRequest(
    val codigo: String,
    @Json(name = "device_id") val dispositivoId: String,
    @Json(name = "device_model") val modeloDispositivo: String
)
