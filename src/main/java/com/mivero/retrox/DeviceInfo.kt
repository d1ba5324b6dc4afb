/*
 * Moshi model of one device record, mapping snake_case JSON names to nullable properties that
 * default to null when absent.
 */
package com.mivero.retrox

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DeviceInfo(
    @Json(name = "device_id") val deviceId: String? = null,
    @Json(name = "device_model") val deviceModel: String? = null,
    val ip: String? = null,
    @Json(name = "last_seen") val lastSeen: String? = null,
    @Json(name = "expires_at") val expiresAt: String? = null
)
