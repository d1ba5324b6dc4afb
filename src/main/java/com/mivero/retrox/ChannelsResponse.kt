/*
 * Moshi-parsed channels reply: a required status, a channel list defaulting to empty, plus
 * optional total, message and expired flag.
 */
package com.mivero.retrox

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ChannelsResponse(
    val status: String,
    val total: Int? = 0,
    val canales: List<RetroChannel> = emptyList(),
    val message: String? = null,
    @Json(name = "expired") val expired: Boolean? = null
)
