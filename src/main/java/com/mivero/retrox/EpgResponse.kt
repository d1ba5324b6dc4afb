/*
 * Holds the parsed guide reply; only status is required. A key absent from the JSON takes its
 * default, so tieneEpg and esFinDeSemana read false. enVivo and siguiente each hold an EpgItem, or
 * null when that key is missing.
 */
package com.mivero.retrox

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class EpgResponse(
    val status: String,
    @Json(name = "canal_id") val canalId: Int? = null,
    val canal: String? = null,
    @Json(name = "timezone_origen") val timezoneOrigen: String? = null,
    @Json(name = "ahora_costa_rica") val ahoraCostaRica: String? = null,
    @Json(name = "es_fin_de_semana") val esFinDeSemana: Boolean? = false,
    @Json(name = "fin_de_semana_mensaje") val finDeSemanaMensaje: String? = null,

    @Json(name = "en_vivo") val enVivo: EpgItem? = null,
    val siguiente: EpgItem? = null,
    @Json(name = "tiene_epg") val tieneEpg: Boolean? = false,

    val message: String? = null
)
