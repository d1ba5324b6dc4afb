package com.mivero.retrox

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

// ── Logout ────────────────────────────────────────────────────────────────
@JsonClass(generateAdapter = true)
data class LogoutRequest(
    val token: String,
    @Json(name = "device_id") val deviceId: String? = null,
)
