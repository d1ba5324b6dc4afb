/*
 * Moshi-generated model of the logout reply, with every field optional.
 */
package com.mivero.retrox

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LogoutResponse(
    val status: String? = null,
    val message: String? = null,
    val logout: Boolean? = null
)
