/*
 * Request body carrying channel id, channel name and token, each nullable and null by default.
 */
package com.mivero.retrox

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class EpgRequest(
    @Json(name = "canal_id") val canalId: Int? = null,
    val canal: String? = null,
    val token: String? = null
)
