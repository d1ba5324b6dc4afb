/*
 * Body Moshi writes for a request that carries only a token.
 */
package com.mivero.retrox

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class TokenRequest(
    val token: String
)
