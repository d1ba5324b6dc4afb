package com.mivero.retrox

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/* ========== Dispositivos ========== */

@JsonClass(generateAdapter = true)
data class DevicesResponse(
    val status: String,
    @Json(name = "max_dispositivos") val maxDispositivos: Int? = 1,
    @Json(name = "dispositivos_extra") val dispositivosExtra: Int? = 0,
    @Json(name = "dispositivos_base") val dispositivosBase: Int? = 1,
    @Json(name = "en_uso") val enUso: Int? = 0,
    val dispositivos: List<DeviceInfo> = emptyList(),
    val message: String? = null,
    @Json(name = "expired") val expired: Boolean? = null
)
